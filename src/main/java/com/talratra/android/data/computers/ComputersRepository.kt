/*
 * Loads sandbox records through ComputersApi and wraps the outcome in Result, so HTTP errors,
 * network failures and parse errors come back as failures.
 */
package com.talratra.android.data.computers

import com.talratra.android.core.network.ApiClient
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Singleton
class ComputersRepository @Inject constructor(
    private val apiClient: ApiClient
) {
    // Re-create the Retrofit API whenever the base URL changes
    private var _api: ComputersApi? = null
    private var _apiBase = ""
    /**
     * Rebuilds the service when none exists yet or when apiClient's base URL no longer matches the
     * one recorded in _apiBase, so switching servers takes effect on the next call.
     */
    private val api: ComputersApi get() {
        val base = apiClient.baseUrl
        if (_api == null || _apiBase != base) {
            _api = Retrofit.Builder()
                .baseUrl(apiClient.baseUrl)
                .client(apiClient.okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(apiClient.moshi))
                .build()
                .create(ComputersApi::class.java)
            _apiBase = base
        }
        return _api!!
    }

    suspend fun list(): Result<List<BoxInfo>> = runCatching {
        val response = api.list()
        // A successful response with no body yields an empty list.
        if (response.isSuccessful) response.body() ?: emptyList()
        else throw Exception("Failed to load computers: ${response.code()}")
    }

    suspend fun get(id: String): Result<BoxInfo> = runCatching {
        val response = api.get(id)
        // A successful response with no body throws here, so get returns a failure.
        if (response.isSuccessful) response.body()!!
        else throw Exception("Failed to load computer: ${response.code()}")
    }
}
