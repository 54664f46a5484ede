/*
 * Captcha fetch reply; either field defaults to null when its key is absent.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CaptchaResponse(
    val id: String? = null,
    val data: String? = null
)
