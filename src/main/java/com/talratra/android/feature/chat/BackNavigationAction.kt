/*
 * Handles back presses inside the workspace browser. An open file preview is closed first, and
 * only when no preview is showing does the browser go up one level.
 */
package com.talratra.android.feature.chat

import androidx.compose.runtime.State
import com.talratra.android.feature.workspace.browser.WorkspaceBrowserState
import com.talratra.android.feature.workspace.browser.WorkspaceBrowserViewModel

internal class BackNavigationAction(
    private val workspaceBrowserViewModel: WorkspaceBrowserViewModel,
    private val wsState: State<WorkspaceBrowserState>,
) : () -> Unit {
    override fun invoke() {
        if (wsState.value.preview != null) {
            workspaceBrowserViewModel.closePreview()
        } else {
            workspaceBrowserViewModel.goUp()
        }
    }
}
