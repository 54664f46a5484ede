/*
 * Signs users in and manages their session against the auth API. Sign-in takes two steps: the
 * username, plus a captcha when the server asks for one, is verified first to get a short-lived
 * entry token, and the password is then posted with that token. Only an "ok" status stores the
 * session: it goes into memory, into ApiClient and into ServerConfigStore. restoreSession and
 * refreshToken reload and renew the stored tokens, and logout clears all three places. Login flows
 * report failure as a Result.
 */
package com.talratra.android.data.auth

import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.talratra.android.core.network.ApiClient
import com.talratra.android.data.local.ServerConfigStore
import com.talratra.android.data.local.SettingsStore
import kotlinx.coroutines.flow.first
import java.util.Base64
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AuthRepository @Inject constructor(
    private val apiClient: ApiClient,
    private val configStore: ServerConfigStore,
    private val settingsStore: SettingsStore
) {
    private var tempToken: String? = null
    /**
     * Set by a successful login, refresh or restore and cleared by logout. isLoggedIn only checks
     * that it is non-null, so an "ok" response without access_token leaves it false.
     */
    private var sessionToken: String? = null
    /**
     * Used only to parse error bodies; KotlinJsonAdapterFactory goes last so the reflective
     * adapter handles ErrorBody's default values.
     */
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()

    val isConnected: Boolean get() = apiClient.isConnected
    val isLoggedIn: Boolean get() = sessionToken != null

    /** Resolve the user's locale preference to the locale string sent to the server. */
    private suspend fun resolveLocale(): String {
        val pref = settingsStore.locale.first()
        return settingsStore.resolveLocale(pref)
    }

    /**
     * Both fields default to null so JSON with either key missing still parses.
     */
    data class ErrorBody(
        val error: String? = null,
        val error_description: String? = null
    )

    /** Build a human-readable error message from a response. Prefers backend `error_description`. */
    private fun humanError(code: Int, body: String, label: String): String {
        /**
         * If no message can be parsed, the whole trimmed body becomes the detail, e.g.
         * humanError(502, " gateway down ", "X") gives "X (502): gateway down".
         */
        val trimmed = body.trim()
        val parsed = parseErrorDescription(trimmed)
        val detail = parsed ?: trimmed
        return "$label ($code): $detail"
    }

    private fun parseErrorDescription(body: String): String? {
        if (body.isBlank()) return null
        // Body may be either pure JSON or JSON wrapped in extra text — try to extract a JSON object
        val start = body.indexOf('{')
        if (start < 0) return null
        val end = body.lastIndexOf('}')
        if (end <= start) return null
        val slice = body.substring(start, end + 1)
        return try {
            val adapter = moshi.adapter(ErrorBody::class.java)
            val parsed = adapter.fromJson(slice)
            // A non-blank error_description wins; otherwise a non-blank error is used; with both
            // blank the result is null.
            parsed?.error_description?.takeIf { it.isNotBlank() }
                ?: parsed?.error?.takeIf { it.isNotBlank() }
        } catch (_: Throwable) { null }?.also {
            Log.d("AuthRepo", "Parsed error_description: $it")
        }
    }

    /**
     * Throws instead of returning a Result; requiring a non-blank id and data is what lets login
     * use the non-null assertions on them.
     */
    suspend fun fetchCaptcha(): CaptchaResponse {
        val resp = apiClient.authApi.getCaptchaImage()
        if (!resp.isSuccessful) {
            throw Exception("获取验证码失败: ${resp.code()}")
        }
        val body = resp.body() ?: throw Exception("验证码响应为空")
        if (body.id.isNullOrBlank() || body.data.isNullOrBlank()) {
            throw Exception("验证码数据不完整")
        }
        return body
    }

    suspend fun login(email: String, password: String): Result<EntryAuthResponse> {
        val locale = resolveLocale()
        return runCatching {
            Log.d("AuthRepo", "=== login() called, baseUrl=${apiClient.baseUrl} ===")

            val verifyResp = apiClient.authApi.verifyEntry(
                EntryVerifyRequest(username = email, locale = locale)
            )
            Log.d("AuthRepo", "verifyEntry response: code=${verifyResp.code()}, success=${verifyResp.isSuccessful}")

            if (!verifyResp.isSuccessful) {
                val errorBody = verifyResp.errorBody()?.string() ?: ""
                Log.d("AuthRepo", "verifyEntry error body: ${errorBody.take(200)}")
                // Captcha demand is detected by a case-insensitive substring match on the error
                // body. A fresh captcha is fetched and thrown inside runCatching, so the caller
                // receives a CaptchaRequiredException failure carrying the image data and id.
                if (errorBody.contains("captcha", ignoreCase = true)) {
                    val captcha = fetchCaptcha()
                    throw CaptchaRequiredException(
                        captcha.data!!,
                        captcha.id!!
                    )
                }
                throw Exception(humanError(verifyResp.code(), errorBody, "验证失败"))
            }

            val verifyBody = verifyResp.body() ?: throw Exception("验证响应为空")
            val entryToken = verifyBody.access_token
                ?: throw Exception("验证成功但未获取到临时 token")

            // The entry token from the verify step is the bearer credential for the password step.
            val loginResp = apiClient.authApi.login(
                EntryLoginRequest(password), "Bearer $entryToken"
            )

            if (!loginResp.isSuccessful) {
                val errorBody = loginResp.errorBody()?.string() ?: ""
                throw Exception(humanError(loginResp.code(), errorBody, "登录失败"))
            }

            val authResp = loginResp.body() ?: throw Exception("登录响应为空")

            when (authResp.status) {
                "ok" -> { sessionToken = authResp.access_token; apiClient.accessToken = authResp.access_token; configStore.saveTokens(authResp.access_token ?: "", authResp.refresh_token, authResp.session_id); authResp }
                "invite_verification_required" -> throw Exception("需要验证邀请码")
                "mfa_required" -> throw Exception("需要多因素认证")
                "team_selection_required" -> throw Exception("需要选择团队")
                else -> throw Exception("未知状态: ${authResp.status}")
            }
        }
    }

    /**
     * Tries a refresh first. If that fails, it falls back to the stored access token without
     * checking it, so it returns true whenever a non-blank token is stored and false only when
     * none is.
     */
    suspend fun restoreSession(): Boolean {
        val token = configStore.accessToken.first()
        return if (token.isNotBlank()) {
            val refreshed = refreshToken()
            if (refreshed) true else {
                sessionToken = token
                apiClient.accessToken = token
                true
            }
        } else {
            false
        }
    }

    suspend fun refreshToken(): Boolean = runCatching {
        val refresh = configStore.refreshToken.first()
        // Without a stored refresh token it returns false before any network call.
        if (refresh.isBlank()) return@runCatching false
        val clientId = extractClientId()
        val resp = apiClient.authApi.refreshToken("refresh_token", refresh, clientId ?: "")
        if (!resp.isSuccessful) {
            // Refresh failure is non-fatal: the existing access token may still be valid.
            Log.d("AuthRepo", "refreshToken HTTP ${resp.code()}: ${resp.body()}; ignoring, keeping access token")
            false
        } else {
            val body = resp.body()
            // A success response without access_token counts as failure and leaves stored tokens
            // unchanged.
            val newAccess = body?.access_token ?: return@runCatching false
            sessionToken = newAccess
            apiClient.accessToken = newAccess
            // Keeps the old refresh token when the server does not issue a new one; null is passed
            // as the session id.
            val newRefresh = body.refresh_token ?: refresh
            configStore.saveTokens(newAccess, newRefresh, null)
            true
        }
    }.getOrElse { e ->
        Log.d("AuthRepo", "refreshToken failed: ${e.message}; ignoring, keeping access token")
        false
    }

    /**
     * Reads the client_id claim from the stored access token's JWT payload, without any signature
     * check; any failure gives null, and refreshToken then sends an empty client id.
     */
    private suspend fun extractClientId(): String? {
        return runCatching {
            val jwt = configStore.accessToken.first()
            val payload = jwt.split(".").getOrNull(1) ?: return@runCatching null
            // Restores stripped Base64 padding: a payload of length 10 gets (4 - 2) % 4 = 2 '='
            // characters, and length 12 gets none.
            val padded = payload + "=".repeat((4 - payload.length % 4) % 4)
            val bytes = Base64.getUrlDecoder().decode(padded)
            val json = String(bytes)
            Regex("\"client_id\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /**
     * Same flow as login, but it sends the captcha id and text. A failed verify is not checked for
     * captcha again, so a wrong captcha surfaces as a plain error message.
     */
    suspend fun loginWithCaptcha(
        email: String, password: String,
        captchaId: String, captchaText: String
    ): Result<EntryAuthResponse> {
        val locale = resolveLocale()
        return runCatching {
            val verifyResp = apiClient.authApi.verifyEntry(
                EntryVerifyRequest(username = email, captcha_id = captchaId, captcha = captchaText, locale = locale)
            )
            if (!verifyResp.isSuccessful) throw Exception(humanError(verifyResp.code(), verifyResp.errorBody()?.string() ?: "", "验证失败"))
            val verifyBody = verifyResp.body() ?: throw Exception("验证响应为空")
            val entryToken = verifyBody.access_token
                ?: throw Exception("验证成功但未获取到临时 token")

            val loginResp = apiClient.authApi.login(
                EntryLoginRequest(password), "Bearer $entryToken"
            )
            if (!loginResp.isSuccessful) throw Exception(humanError(loginResp.code(), loginResp.errorBody()?.string() ?: "", "登录失败"))
            val authResp = loginResp.body() ?: throw Exception("登录响应为空")

            when (authResp.status) {
                "ok" -> { sessionToken = authResp.access_token; apiClient.accessToken = authResp.access_token; configStore.saveTokens(authResp.access_token ?: "", authResp.refresh_token, authResp.session_id); authResp }
                "invite_verification_required" -> throw Exception("需要验证邀请码")
                "mfa_required" -> throw Exception("需要多因素认证")
                "team_selection_required" -> throw Exception("需要选择团队")
                else -> throw Exception("未知状态: ${authResp.status}")
            }
        }
    }

    suspend fun logout() {
        // A failed server-side logout is ignored so local state is still cleared; the tokens are
        // cleared before the client disconnects.
        runCatching { apiClient.authApi.logout() }
        tempToken = null
        sessionToken = null
        apiClient.accessToken = null
        configStore.clearTokens()
        apiClient.disconnect()
    }
}
