/*
 * Callable that hands onConfirm the workspace and assistant read at call time, plus the model
 * string fixed when the object was built.
 */
package com.talratra.android.feature.kanban.components

import androidx.compose.runtime.MutableState

internal class ConfirmTask(
    private val onConfirm: (String, String, String) -> Unit,
    private val effectiveModel: String,
    private val selectedWorkspaceId: MutableState<String>,
    private val selectedAssistantId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // If no assistant is chosen, onConfirm receives an empty string in its place.
        onConfirm(selectedWorkspaceId.value, selectedAssistantId.value ?: "", effectiveModel)
    }
}
