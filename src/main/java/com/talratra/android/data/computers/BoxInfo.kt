/*
 * Moshi model of a box record with a generated adapter; the @Json annotations map snake_case JSON
 * keys onto camelCase properties.
 */
package com.talratra.android.data.computers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property has a default, so keys missing from the JSON decode to empty strings, false or
 * null instead of failing.
 */
@JsonClass(generateAdapter = true)
data class BoxInfo(
    val kind: String = "",
    val id: String = "",
    @Json(name = "display_name") val displayName: String = "",
    @Json(name = "container_id") val containerId: String? = null,
    @Json(name = "node_id") val nodeId: String? = null,
    val owner: String? = null,
    val status: String = "",
    val policy: String? = null,
    val labels: Map<String, String>? = null,
    val image: String? = null,
    val mode: String? = null,
    val addr: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "last_active") val lastActive: String? = null,
    @Json(name = "process_count") val processCount: Int? = null,
    val vnc: Boolean = false,
    @Json(name = "workspace_id") val workspaceId: String? = null,
    val system: SystemInfo? = null,
)
