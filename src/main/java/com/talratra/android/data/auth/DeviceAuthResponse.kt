/*
 * Device authorize reply; every field is optional, defaulting to null when absent.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceAuthResponse(
    val device_code: String? = null,
    val user_code: String? = null,
    val verification_uri: String? = null,
    val expires_in: Int? = null,
    val interval: Int? = null
)
