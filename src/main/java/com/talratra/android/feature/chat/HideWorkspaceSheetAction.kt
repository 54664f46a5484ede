/*
 * Closes the workspace sheet by setting its shared visibility flag to false.
 */
package com.talratra.android.feature.chat

import androidx.compose.runtime.MutableState

internal class HideWorkspaceSheetAction(
    private val showWorkspaceSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showWorkspaceSheet.value = false
    }
}
