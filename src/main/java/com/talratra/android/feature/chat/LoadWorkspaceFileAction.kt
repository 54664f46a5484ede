/*
 * Non-suspending callback that asks the preview view model to load the file at the reference's
 * workspace id and path.
 */
package com.talratra.android.feature.chat

import com.talratra.android.feature.chat.components.WorkspaceRef
import com.talratra.android.feature.workspace.preview.WorkspaceFilePreviewViewModel

internal class LoadWorkspaceFileAction(
    private val workspaceFilePreviewVm: WorkspaceFilePreviewViewModel,
    private val ref: WorkspaceRef,
) : () -> Unit {
    override fun invoke() = workspaceFilePreviewVm.load(ref.workspaceId, ref.path)
}
