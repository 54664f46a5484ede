/*
 * Declares the Retrofit endpoints for the agent inbox: a paged listing with optional filters,
 * stats, the unread count, and per-chat actions. Every call is a suspend function that returns the
 * raw Response, so callers must check the status themselves.
 */
package com.talratra.android.data.inbox

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface InboxApi {

    /**
     * Retrofit leaves null filter, keyword, chat_id and locale arguments out of the query string.
     * Paging defaults to page 1 with 20 items per page.
     */
    @GET("agent/inbox")
    suspend fun list(
        @Query("filter") filter: String? = null,
        @Query("keyword") keyword: String? = null,
        @Query("chat_id") chatId: String? = null,
        @Query("locale") locale: String? = null,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
    ): Response<InboxListResponse>

    @GET("agent/inbox/stats")
    suspend fun stats(): Response<InboxStats>

    @GET("agent/inbox/unread-count")
    suspend fun unreadCount(): Response<UnreadCountResponse>

    /**
     * By default this sends an empty JSON object as the body; chatId is placed in the path, where
     * Retrofit URL-encodes it.
     */
    @PUT("agent/inbox/view/{chatId}")
    suspend fun view(
        @Path("chatId") chatId: String,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<Unit>

    @PUT("agent/inbox/read-all")
    suspend fun readAll(
        @Body body: Map<String, String> = emptyMap(),
    ): Response<Unit>

    @PUT("agent/inbox/pin/{chatId}")
    suspend fun pin(
        @Path("chatId") chatId: String,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<Unit>

    @PUT("agent/inbox/unpin/{chatId}")
    suspend fun unpin(
        @Path("chatId") chatId: String,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<Unit>

    @PUT("agent/inbox/bookmark/{chatId}")
    suspend fun bookmark(
        @Path("chatId") chatId: String,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<Unit>

    @PUT("agent/inbox/unbookmark/{chatId}")
    suspend fun unbookmark(
        @Path("chatId") chatId: String,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<Unit>

    /**
     * Unlike the other per-chat actions, this call sends no body.
     */
    @DELETE("agent/inbox/chat/{chatId}")
    suspend fun deleteByChat(@Path("chatId") chatId: String): Response<Unit>
}
