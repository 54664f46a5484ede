/*
 * Body for deviceToken: device_code is required, and locale is optional and null by default.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceTokenRequest(
    val device_code: String,
    val locale: String? = null
)
