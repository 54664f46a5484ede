/*
 * Three required strings and an optional locale; Moshi generates its JSON adapter.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OAuthCallbackRequest(
    val code: String,
    val state: String,
    val provider: String,
    val locale: String? = null,
)
