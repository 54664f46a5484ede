/*
 * Retrofit interface for chat sessions: listing with paging and search, plus fetching, creating,
 * updating and deleting a session by its id. Each suspend call returns the raw Response, so
 * callers must check the HTTP status themselves.
 */
package com.talratra.android.data.chat

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatApi {

    /**
     * By default this requests page 1 with 20 items grouped by "time"; a null keywords is left out
     * of the query.
     */
    @GET("chat/sessions")
    suspend fun listSessions(
        @Query("page") page: Int = 1,
        @Query("pagesize") pagesize: Int = 20,
        @Query("keywords") keywords: String? = null,
        @Query("group_by") groupBy: String = "time"
    ): Response<SessionListResponse>

    @GET("chat/sessions/{chatId}")
    suspend fun getSession(@Path("chatId") chatId: String): Response<ChatSession>

    @POST("chat/sessions")
    suspend fun createSession(@Body request: Map<String, String>): Response<ChatSession>

    @PUT("chat/sessions/{chatId}")
    suspend fun updateSession(@Path("chatId") chatId: String, @Body updates: Map<String, String>): Response<ChatSession>

    @DELETE("chat/sessions/{chatId}")
    suspend fun deleteSession(@Path("chatId") chatId: String): Response<Unit>
}
