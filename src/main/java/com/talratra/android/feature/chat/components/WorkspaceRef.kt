/*
 * Pairs a workspace identifier with a path string, compared by value.
 */
package com.talratra.android.feature.chat.components

data class WorkspaceRef(
    val workspaceId: String,
    val path: String,
)
