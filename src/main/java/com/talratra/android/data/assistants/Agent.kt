/*
 * Holds one assistant record decoded from JSON, with Moshi mapping snake_case keys such as
 * assistant_id and created_at onto Kotlin properties, while nested structures the app does not
 * model are kept as untyped values.
 */
package com.talratra.android.data.assistants

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates the adapter at build time; because every property has a default, keys absent
 * from the JSON keep that default, and the Any? fields receive Moshi's generic maps, lists,
 * strings, doubles or booleans.
 */
@JsonClass(generateAdapter = true)
data class Agent(
    @Json(name = "assistant_id") val assistantId: String = "",
    val type: String? = null,
    val name: String? = null,
    val avatar: String? = null,
    val connector: String? = null,
    @Json(name = "connector_options") val connectorOptions: Any? = null,
    val path: String? = null,
    @Json(name = "built_in") val builtIn: Boolean? = null,
    val sort: Int? = null,
    val description: String? = null,
    val capabilities: String? = null,
    val sandbox: Boolean? = null,
    val tags: List<String>? = null,
    val modes: List<String>? = null,
    @Json(name = "default_mode") val defaultMode: String? = null,
    val readonly: Boolean? = null,
    val public: Boolean? = null,
    val share: String? = null,
    val mentionable: Boolean? = null,
    val automated: Boolean? = null,
    val options: Any? = null,
    val prompts: List<Any?>? = null,
    @Json(name = "prompt_presets") val promptPresets: Any? = null,
    @Json(name = "disable_global_prompts") val disableGlobalPrompts: Boolean? = null,
    val kb: Any? = null,
    val db: Any? = null,
    val mcp: Any? = null,
    val tools: Any? = null,
    val workflow: Any? = null,
    val placeholder: Any? = null,
    val source: String? = null,
    val locales: Any? = null,
    val uses: Any? = null,
    @Json(name = "created_at") val createdAt: Long? = null,
    @Json(name = "updated_at") val updatedAt: Long? = null,
)
