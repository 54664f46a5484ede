/*
 * Fields of an OAuth callback reply; each is nullable and defaults to null, so any key may be
 * missing.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OAuthCallbackResponse(
    val id_token: String? = null,
    val access_token: String? = null,
    val refresh_token: String? = null,
    val expires_in: Int? = null,
    val session_id: String? = null,
    val status: String? = null,
)
