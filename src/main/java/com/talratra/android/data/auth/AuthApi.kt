/*
 * Describes the server's sign-in endpoints as Retrofit suspend calls, grouped into captcha and
 * token upkeep, entry sign-in and registration, and OAuth by redirect or by device code. Each call
 * returns a Response wrapper, so an HTTP error status reaches the caller to inspect rather than
 * being thrown. An optional query or header passed as null is dropped from the request.
 */
package com.talratra.android.data.auth

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AuthApi {
    @GET("captcha/image")
    suspend fun getCaptchaImage(): Response<CaptchaResponse>

    /**
     * Sends its three arguments as URL-encoded form fields in the body, not as a single object
     * body like the entry calls.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    suspend fun refreshToken(
        @Field("grant_type") grantType: String,
        @Field("refresh_token") refreshToken: String,
        @Field("client_id") clientId: String
    ): Response<RefreshTokenResponse>

    @POST("user/logout")
    suspend fun logout(): Response<Unit>

    // ── Entry endpoints ──

    @GET("user/entry")
    suspend fun getEntryConfig(
        @Query("locale") locale: String? = null
    ): Response<EntryConfig>

    @POST("user/entry/verify")
    suspend fun verifyEntry(
        @Body request: EntryVerifyRequest
    ): Response<EntryVerifyResponse>

    /**
     * A null authHeader sends no Authorization header at all; register takes the same optional
     * header.
     */
    @POST("user/entry/login")
    suspend fun login(
        @Body request: EntryLoginRequest,
        @Header("Authorization") authHeader: String? = null
    ): Response<EntryAuthResponse>

    @POST("user/entry/register")
    suspend fun register(
        @Body request: EntryRegisterRequest,
        @Header("Authorization") authHeader: String? = null
    ): Response<EntryAuthResponse>

    // ── OAuth provider endpoints ──

    @GET("user/oauth/{id}/authorize")
    suspend fun getOAuthUrl(
        @Path("id") providerId: String,
        @Query("redirect_uri") redirectUri: String
    ): Response<OAuthAuthorizeResponse>

    @POST("user/oauth/{id}/callback")
    suspend fun oauthCallback(
        @Path("id") providerId: String,
        @Body request: OAuthCallbackRequest
    ): Response<OAuthCallbackResponse>

    @POST("user/oauth/{id}/device/authorize")
    suspend fun deviceAuthorize(
        @Path("id") providerId: String
    ): Response<DeviceAuthResponse>

    /**
     * Its request carries a device_code, the same field that deviceAuthorize returns.
     */
    @POST("user/oauth/{id}/device/token")
    suspend fun deviceToken(
        @Path("id") providerId: String,
        @Body request: DeviceTokenRequest
    ): Response<DeviceTokenResponse>
}
