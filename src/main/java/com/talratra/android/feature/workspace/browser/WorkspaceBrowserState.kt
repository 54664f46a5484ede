/*
 * Immutable snapshot of the workspace browser screen: the workspace list and selection, the
 * current path with its entries, the file picked for preview with its resolved content, and
 * loading and error status.
 */
package com.talratra.android.feature.workspace.browser

import com.talratra.android.data.workspace.DirEntry
import com.talratra.android.data.workspace.Workspace
import com.talratra.android.feature.workspace.preview.WorkspaceFilePreviewState

data class WorkspaceBrowserState(
    val workspaces: List<Workspace> = emptyList(),
    val selectedWorkspace: Workspace? = null,
    val path: String = "",
    val entries: List<DirEntry> = emptyList(),
    val preview: FileRef? = null,
    /** Resolved preview content for [preview]. */
    val previewState: WorkspaceFilePreviewState = WorkspaceFilePreviewState(),
    val isLoading: Boolean = false,
    val error: String? = null,
)
