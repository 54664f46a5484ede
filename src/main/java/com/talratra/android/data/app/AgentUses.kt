/*
 * Optional string settings, one for each use, read from JSON; any of them may be missing.
 */
package com.talratra.android.data.app

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AgentUses(
    @Json(name = "default") val default: String? = null,
    val title: String? = null,
    val prompt: String? = null,
    val vision: String? = null,
    val search: String? = null,
)
