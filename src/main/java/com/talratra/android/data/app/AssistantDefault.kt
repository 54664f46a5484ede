/*
 * Holds an assistant's id, name, avatar, deletable flag and an untyped placeholder, each
 * defaulting to null when its JSON key is missing.
 */
package com.talratra.android.data.app

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AssistantDefault(
    @Json(name = "assistant_id")
    val assistantId: String? = null,
    @Json(name = "assistant_name")
    val assistantName: String? = null,
    @Json(name = "assistant_avatar")
    val assistantAvatar: String? = null,
    @Json(name = "assistant_deleteable")
    val assistantDeleteable: Boolean? = null,
    val placeholder: Any? = null
)
