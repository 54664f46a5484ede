/*
 * Wraps the remote chat-session endpoints and keeps a local session cache in step with them. Each
 * network method runs inside runCatching and returns a Result. Successful responses are written to
 * sessionDao before they are returned, and a confirmed delete removes the cached row. getSession
 * falls back to the cached row when the server answers with an error status. The cached getters
 * read the DAO directly and never touch the network.
 */
package com.talratra.android.data.chat

import androidx.annotation.VisibleForTesting
import com.talratra.android.core.network.ApiClient
import com.talratra.android.data.local.SessionDao
import com.talratra.android.data.local.SessionEntity
import com.talratra.android.data.local.SettingsStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Singleton
class ChatSessionRepository @Inject constructor(
    private val apiClient: ApiClient,
    private val settingsStore: SettingsStore,
    private val sessionDao: SessionDao,
) {
    /**
     * Injectable API for testing. When set, overrides the Retrofit-created API.
     */
    @VisibleForTesting
    internal var apiOverride: ChatApi? = null

    /**
     * Unless apiOverride is set, this builds a new Retrofit instance and API proxy on every call,
     * using the base URL, OkHttp client and Moshi instance from apiClient.
     */
    private fun getApi(): ChatApi = apiOverride ?: Retrofit.Builder()
        .baseUrl(apiClient.baseUrl)
        .client(apiClient.okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(apiClient.moshi))
        .build()
        .create(ChatApi::class.java)

    suspend fun listSessions(
        page: Int = 1,
        pageSize: Int = 20,
        keywords: String? = null,
        groupBy: String = "time",
    ): Result<SessionListResponse> {
        // The onFailure handler rethrows CancellationException, so cancelling the coroutine
        // propagates instead of being reported as a failed Result.
        return runCatching {
            val response = getApi().listSessions(page, pageSize, keywords, groupBy)
            if (response.isSuccessful) {
                // A successful response with no body returns an empty SessionListResponse and
                // caches nothing.
                val body = response.body() ?: return@runCatching SessionListResponse()
                // Write-through cache
                body.sessions?.forEach { session ->
                    sessionDao.insertSession(session.toEntity())
                }
                body
            } else {
                // A non-2xx status becomes a failed Result that carries the code. For example, a
                // 500 gives the message "Failed to list sessions: 500".
                throw Exception("Failed to list sessions: ${response.code()}")
            }
        }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun getSession(chatId: String): Result<ChatSession> {
        return runCatching {
            val response = getApi().getSession(chatId)
            if (response.isSuccessful) {
                // A 2xx response with an empty body fails outright; only a non-2xx status reaches
                // the cache fallback below.
                val session = response.body() ?: throw Exception("Session not found")
                sessionDao.insertSession(session.toEntity())
                session
            } else {
                // Fallback to cache
                val cached = sessionDao.getSession(chatId)
                    ?: throw Exception("Failed to get session: ${response.code()}")
                // An exception thrown by the network call itself skips this branch, so the cache
                // is consulted only for error statuses.
                cached.toSession()
            }
        }
    }

    suspend fun updateSession(chatId: String, title: String): Result<ChatSession> {
        return runCatching {
            // The request body is a single-key map holding only the new title.
            val response = getApi().updateSession(chatId, mapOf("title" to title))
            if (response.isSuccessful) {
                val session = response.body() ?: throw Exception("Session not found")
                sessionDao.insertSession(session.toEntity())
                session
            } else {
                throw Exception("Failed to update session: ${response.code()}")
            }
        }
    }

    suspend fun deleteSession(chatId: String): Result<Unit> {
        return runCatching {
            val response = getApi().deleteSession(chatId)
            if (response.isSuccessful) {
                // The cached row is deleted only after the server confirms the delete, so a failed
                // request leaves the cache unchanged.
                sessionDao.deleteByChatId(chatId)
            } else {
                throw Exception("Failed to delete session: ${response.code()}")
            }
        }
    }

    suspend fun createSession(assistantId: String? = null): Result<ChatSession> {
        return runCatching {
            // A null assistantId sends an empty map rather than a null assistant_id key.
            val body = if (assistantId != null) mapOf("assistant_id" to assistantId)
            else emptyMap()
            val response = getApi().createSession(body)
            if (response.isSuccessful) {
                val session = response.body() ?: throw Exception("Session not created")
                sessionDao.insertSession(session.toEntity())
                session
            } else {
                throw Exception("Failed to create session: ${response.code()}")
            }
        }
    }

    /**
     * This Flow comes from the DAO, so rows written by the network methods above also appear here.
     */
    fun getCachedSessions(): Flow<List<SessionEntity>> = sessionDao.getRecentSessions()

    suspend fun getCachedSession(chatId: String): SessionEntity? = sessionDao.getSession(chatId)

    /**
     * When the server leaves updatedAt null, lastMessageAt is stored in its place.
     */
    private fun ChatSession.toEntity() = SessionEntity(
        chatId = chatId,
        title = title,
        summary = summary,
        assistantId = assistantId,
        assistantName = assistantName,
        isRunning = isRunning,
        unreadCount = unreadCount,
        createdAt = createdAt,
        updatedAt = updatedAt ?: lastMessageAt,
    )

    /**
     * A null cached title becomes an empty string, and updatedAt may hold the lastMessageAt value
     * substituted by toEntity.
     */
    private fun SessionEntity.toSession() = ChatSession(
        chatId = chatId,
        title = title ?: "",
        assistantId = assistantId,
        assistantName = assistantName,
        isRunning = isRunning,
        unreadCount = unreadCount,
        createdAt = createdAt,
        updatedAt = updatedAt,
        summary = summary,
    )
}
