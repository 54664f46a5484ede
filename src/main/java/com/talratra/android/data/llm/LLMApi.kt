/*
 * Retrofit endpoint that fetches the LLM provider list, with an optional filters query parameter.
 */
package com.talratra.android.data.llm

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface LLMApi {
    @GET("llm/providers")
    suspend fun listProviders(@Query("filters") filters: String? = null): Response<List<LLMProvider>>
}
