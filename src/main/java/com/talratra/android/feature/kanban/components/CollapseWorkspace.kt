/*
 * Callable that sets the shared workspaceExpanded flag to false; Compose readers of that state
 * then recompose.
 */
package com.talratra.android.feature.kanban.components

import androidx.compose.runtime.MutableState

internal class CollapseWorkspace(
    private val workspaceExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        workspaceExpanded.value = false
    }
}
