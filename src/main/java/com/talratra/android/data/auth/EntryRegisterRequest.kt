/*
 * Holds registration input: name and password are required, while otp_id, otp and locale may be
 * absent.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EntryRegisterRequest(
    val name: String,
    val password: String,
    val otp_id: String? = null,
    val otp: String? = null,
    val locale: String? = null,
)
