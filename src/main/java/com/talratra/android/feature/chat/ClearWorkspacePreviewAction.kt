/*
 * Dismisses the workspace reference preview by resetting the shared state that holds the previewed
 * reference to null.
 */
package com.talratra.android.feature.chat

import androidx.compose.runtime.MutableState
import com.talratra.android.feature.chat.components.WorkspaceRef

internal class ClearWorkspacePreviewAction(
    private val workspaceRefPreview: MutableState<WorkspaceRef?>,
) : () -> Unit {
    override fun invoke() {
        workspaceRefPreview.value = null
    }
}
