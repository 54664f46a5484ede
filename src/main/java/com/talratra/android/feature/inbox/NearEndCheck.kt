/*
 * Tells whether a lazy list is showing one of its last three items.
 */
package com.talratra.android.feature.inbox

import androidx.compose.foundation.lazy.LazyListState

private class NearEndCheck(
    private val listState: LazyListState,
) : () -> Boolean {

    override fun invoke(): Boolean {
        val layoutInfo = listState.layoutInfo
        val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        // For 20 items, a last visible index of 17 or more passes; an empty list gives -1 >= -3,
        // which is true.
        return lastVisible >= layoutInfo.totalItemsCount - 3
    }
}
