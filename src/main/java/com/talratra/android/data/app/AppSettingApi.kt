/*
 * Retrofit endpoint that fetches app settings by POST to a path relative to the base URL.
 */
package com.talratra.android.data.app

import retrofit2.Response
import retrofit2.http.POST

interface AppSettingApi {
    @POST("__yao/app/setting")
    suspend fun getSetting(): Response<AppSettingResponse>
}
