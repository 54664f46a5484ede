/*
 * Four nullable fields, each defaulting to null; Moshi generates its JSON adapter.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EntryVerifyResponse(
    val access_token: String? = null,
    val status: String? = null,
    val otp_id: String? = null,
    val expires_in: Int? = null,
)
