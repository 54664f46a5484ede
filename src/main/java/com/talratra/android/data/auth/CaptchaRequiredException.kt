/*
 * Carries a base64 captcha image and its id for the sign-in to show.
 */
package com.talratra.android.data.auth

class CaptchaRequiredException(
    val captchaImageBase64: String,
    val captchaId: String
) : Exception("需要输入验证码")
