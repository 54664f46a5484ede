/*
 * Exposes the singleton ApiClient through Hilt for code that cannot use constructor injection.
 */
package com.talratra.android.feature.workspace.preview

import com.talratra.android.core.network.ApiClient
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface WorkspacePreviewEntryPoint {
    fun apiClient(): ApiClient
}
