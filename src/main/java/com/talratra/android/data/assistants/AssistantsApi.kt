/*
 * Declares the Retrofit endpoints for paging through assistants and for fetching one by id. Each
 * one suspends and returns the raw Response so that callers check the status code themselves.
 */
package com.talratra.android.data.assistants

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

// ── Retrofit interface ──────────────────────────────────────────────────────────

interface AssistantsApi {
    /**
     * Null query arguments are left out of the URL.
     */
    @GET("agent/assistants")
    suspend fun list(
        @Query("page") page: Int? = null,
        @Query("pagesize") pagesize: Int? = null,
        @Query("tags") tags: String? = null,
        @Query("keywords") keywords: String? = null,
        @Query("types") types: String? = null,
        @Query("locale") locale: String? = null,
    ): Response<AgentListResponse>

    @GET("agent/assistants/{id}")
    suspend fun get(
        @Path("id") id: String,
        @Query("locale") locale: String? = null,
    ): Response<Agent>
}
