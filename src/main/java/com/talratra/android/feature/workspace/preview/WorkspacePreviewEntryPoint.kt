package com.talratra.android.feature.workspace.preview

import com.talratra.android.core.network.ApiClient

/**
 * Single accessor for the ApiClient used by workspace preview code.
 */
interface WorkspacePreviewEntryPoint {
    fun apiClient(): ApiClient
}
