/*
 * Holds an authentication reply's tokens, expiry values, session id, status and error details,
 * each nullable and null by default.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EntryAuthResponse(
  val id_token: String? = null,
  val access_token: String? = null,
  val refresh_token: String? = null,
  val expires_in: Int? = null,
  val refresh_token_expires_in: Int? = null,
  val session_id: String? = null,
  val status: String? = null,
  val error: String? = null,
  val error_description: String? = null,
)
