/*
 * Holds a login request: a required password, optional one-time code fields, and remember_me
 * defaulting to false.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EntryLoginRequest(
  val password: String,
  val otp_id: String? = null,
  val otp: String? = null,
  val remember_me: Boolean = false
)
