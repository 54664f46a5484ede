/*
 * Exposes the pager's current page as a zero-argument function that reads it fresh on each call.
 */
package com.talratra.android.feature.kanban.board

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

@OptIn(ExperimentalFoundationApi::class)
private class CurrentPageProvider(
    private val pagerState: PagerState,
) : () -> Int {
    override fun invoke(): Int = pagerState.currentPage
}
