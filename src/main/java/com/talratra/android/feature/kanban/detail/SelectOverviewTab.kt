/*
 * Invoking it writes 0 into the shared tab index, selecting the first tab.
 */
package com.talratra.android.feature.kanban.detail

import androidx.compose.runtime.MutableIntState

/** 选中任务详情的第 0 个 Tab。 */
private class SelectOverviewTab(private val tabIndex: MutableIntState) : () -> Unit {
    override fun invoke() {
        tabIndex.intValue = 0
    }
}
