/*
 * Workspace options reply: an online-nodes flag and a workspace list, each defaulting when its key
 * is absent.
 */
package com.talratra.android.data.workspace

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WorkspaceOptionsResponse(
    @Json(name = "has_online_nodes") val hasOnlineNodes: Boolean = false,
    val data: List<Workspace> = emptyList(),
)
