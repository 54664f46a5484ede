/*
 * Fetches the provider list through Retrofit, builds the API lazily from ApiClient and returns
 * every outcome as a Result.
 */
package com.talratra.android.data.llm

import com.talratra.android.core.network.ApiClient
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * LLM 模型列表仓库。
 */
@Singleton
class LLMRepository @Inject constructor(
    private val apiClient: ApiClient,
) {
    /**
     * These two fields form the cache, and cachedApiBase records the base URL that cachedApi was
     * built for.
     */
    private var cachedApi: LLMApi? = null
    private var cachedApiBase: String = ""

    // Rebuilds the API when the base URL changes.
    private fun getApi(): LLMApi {
        val base = apiClient.baseUrl
        if (cachedApi == null || cachedApiBase != base) {
            cachedApi = Retrofit.Builder()
                .baseUrl(apiClient.baseUrl)
                .client(apiClient.okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(apiClient.moshi))
                .build()
                .create(LLMApi::class.java)
            cachedApiBase = base
        }
        return cachedApi!!
    }

    suspend fun listProviders(capabilities: List<String> = listOf("streaming")): Result<List<LLMProvider>> =
        runCatching {
            // An empty list gives a null filter, which Retrofit leaves out of the request;
            // ["streaming", "tools"] becomes "streaming,tools".
            val filters = capabilities.takeIf { it.isNotEmpty() }?.joinToString(",")
            val resp = getApi().listProviders(filters)
            // Non-2xx responses are thrown, so runCatching returns them as a failure that carries
            // the status code.
            if (!resp.isSuccessful) {
                throw Exception("Failed to load models: ${resp.code()}")
            }
            // A successful response with no body is reported as an empty list.
            resp.body().orEmpty()
        }
}
