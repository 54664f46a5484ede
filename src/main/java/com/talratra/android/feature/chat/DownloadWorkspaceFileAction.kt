/*
 * Suspending action that downloads the file named by a workspace reference through the preview
 * view model, so it must run inside a coroutine.
 */
package com.talratra.android.feature.chat

import com.talratra.android.feature.chat.components.WorkspaceRef
import com.talratra.android.feature.workspace.preview.WorkspaceFilePreviewViewModel

internal class DownloadWorkspaceFileAction(
    private val workspaceFilePreviewVm: WorkspaceFilePreviewViewModel,
    private val ref: WorkspaceRef,
) {
    suspend operator fun invoke() = workspaceFilePreviewVm.download(ref.workspaceId, ref.path)
}
