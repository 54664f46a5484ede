/*
 * Fetches app settings through a Retrofit service built on the shared ApiClient's HTTP client and
 * Moshi, then extracts the default assistant id. The service is built lazily and built again
 * whenever the client's base URL changes.
 */
package com.talratra.android.data.app

import com.talratra.android.core.network.ApiClient
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Singleton
class AppSettingRepository @Inject constructor(
    private val apiClient: ApiClient,
) {
    private var _api: AppSettingApi? = null
    private var _apiBase: String = ""

    private fun getApi(): AppSettingApi {
        val base = apiClient.baseUrl
        // Build when no service exists yet or when the base URL has changed since the last build.
        if (_api == null || _apiBase != base) {
            _api = Retrofit.Builder()
                .baseUrl(apiClient.baseUrl)
                .client(apiClient.okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(apiClient.moshi))
                .build()
                .create(AppSettingApi::class.java)
            _apiBase = base
        }
        return _api!!
    }

    /**
     * Non-2xx responses and thrown errors become a failed Result. A missing body or any absent
     * nested field gives success with null.
     */
    suspend fun defaultAssistantId(): Result<String?> = runCatching {
        val response = getApi().getSetting()
        if (!response.isSuccessful) throw Exception("Failed to load app setting: ${response.code()}")
        response.body()?.agent?.default?.assistantId
    }
}
