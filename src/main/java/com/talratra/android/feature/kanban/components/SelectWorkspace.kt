/*
 * Callable that writes the chosen workspace id into the shared selectedWorkspaceId state,
 * replacing the previous value.
 */
package com.talratra.android.feature.kanban.components

import androidx.compose.runtime.MutableState

internal class SelectWorkspace(
    private val selectedWorkspaceId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(id: String) {
        selectedWorkspaceId.value = id
    }
}
