/*
 * Holds a device token reply as optional strings that default to null, read through its generated
 * Moshi adapter.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceTokenResponse(
  val status: String? = null,
  val id_token: String? = null,
  val access_token: String? = null,
  val refresh_token: String? = null,
  val error: String? = null,
)
