/*
 * Holds an assistant's id, name and avatar from JSON; each field is optional and defaults to null.
 */
package com.talratra.android.data.chat

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AssistantInfo(
    @Json(name = "assistant_id")
    val assistantId: String? = null,
    val name: String? = null,
    val avatar: String? = null,
)
