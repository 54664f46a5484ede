package com.talratra.android.data.workspace

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 工作区, 含所绑定 Node 的状态字段. 保留 snake_case @Json(name=...).
 */
@JsonClass(generateAdapter = true)
data class Workspace(
    val id: String = "",
    val name: String = "",
    val owner: String? = null,
    val node: String? = null,
    @Json(name = "node_name") val nodeName: String? = null,
    @Json(name = "node_os") val nodeOs: String? = null,
    @Json(name = "node_arch") val nodeArch: String? = null,
    @Json(name = "node_kind") val nodeKind: String? = null,
    @Json(name = "node_online") val nodeOnline: Boolean? = null,
    @Json(name = "node_capabilities") val nodeCapabilities: Map<String, Boolean>? = null,
    val labels: Map<String, String>? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "updated_at") val updatedAt: String? = null,
)
