/*
 * A no-argument callback whose invocation stores 1 in the shared tab index.
 */
package com.talratra.android.feature.kanban.detail

import androidx.compose.runtime.MutableIntState

/** 选中任务详情的第 1 个 Tab。 */
private class SelectConfigTab(private val tabIndex: MutableIntState) : () -> Unit {
    override fun invoke() {
        tabIndex.intValue = 1
    }
}
