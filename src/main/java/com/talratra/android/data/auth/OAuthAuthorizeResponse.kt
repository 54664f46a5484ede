package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

/**
 * All three fields are nullable and default to null when missing.
 */
@JsonClass(generateAdapter = true)
data class OAuthAuthorizeResponse(
    val authorization_url: String? = null,
    val state: String? = null,
    val error: String? = null,
)
