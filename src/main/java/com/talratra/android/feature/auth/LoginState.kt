/*
 * Immutable login screen state: credentials, loading and error status, success flag, and captcha
 * challenge fields, which are empty until a captcha is shown.
 */
package com.talratra.android.feature.auth

data class LoginState(
    val username: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val isSuccess: Boolean = false,
    val showCaptcha: Boolean = false,
    val captchaImage: String? = null,
    val captchaId: String? = null,
    val captchaText: String = ""
)
