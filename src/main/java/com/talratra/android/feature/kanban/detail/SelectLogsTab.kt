/*
 * Invoking it writes 2 into the shared tab index, selecting tab 2.
 */
package com.talratra.android.feature.kanban.detail

import androidx.compose.runtime.MutableIntState

/** 选中任务详情的第 2 个 Tab。 */
private class SelectLogsTab(private val tabIndex: MutableIntState) : () -> Unit {
    override fun invoke() {
        tabIndex.intValue = 2
    }
}
