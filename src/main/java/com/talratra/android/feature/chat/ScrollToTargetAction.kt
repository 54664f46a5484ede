/*
 * Suspending action that animates the list to a fixed item index, so it must run inside a
 * coroutine.
 */
package com.talratra.android.feature.chat

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollToTargetAction(
    private val listState: LazyListState,
    private val target: Int,
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(target)
    }
}
