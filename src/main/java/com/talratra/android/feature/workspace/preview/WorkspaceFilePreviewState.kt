package com.talratra.android.feature.workspace.preview

/** Resolved preview content for one workspace file. */
data class WorkspaceFilePreviewState(
    val isLoading: Boolean = true,
    val content: String = "",
    val imageBytes: ByteArray? = null,
    /** URL of the HTML preview, or null when there is none. */
    val htmlUrl: String? = null,
    val error: String? = null,
)
