/*
 * Top-level app setting reply; agent is null when the key is absent.
 */
package com.talratra.android.data.app

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppSettingResponse(
    val agent: AppSettingAgent? = null,
)
