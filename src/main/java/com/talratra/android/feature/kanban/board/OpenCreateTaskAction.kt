/*
 * A no-argument callback that opens task creation by setting createTaskOpen to true.
 */
package com.talratra.android.feature.kanban.board

import androidx.compose.runtime.MutableState

private class OpenCreateTaskAction(private val createTaskOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        createTaskOpen.value = true
    }
}
