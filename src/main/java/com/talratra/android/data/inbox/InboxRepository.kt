/*
 * Wraps the inbox HTTP endpoints as suspend calls that return a Result: the list, stats and unread
 * count, read state, bookmarks, pins and deletion. Each public method sends one request through
 * the api property. A non-2xx status is thrown as an Exception carrying the status code, and
 * runCatching turns that or any other thrown error into a failure. Only list also reads settings,
 * resolving a locale before it sends its request. The singleton keeps no state beyond its two
 * injected dependencies.
 */
package com.talratra.android.data.inbox

import com.talratra.android.core.network.ApiClient
import com.talratra.android.data.local.SettingsStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * 收件箱仓库
 */
@Singleton
class InboxRepository @Inject constructor(
    private val apiClient: ApiClient,
    private val settingsStore: SettingsStore
) {

    /**
     * Getter with no backing field, so each read builds a fresh Retrofit service from apiClient's
     * current baseUrl, OkHttp client and Moshi instance.
     */
    private val api: InboxApi
        get() = Retrofit.Builder()
            .baseUrl(apiClient.baseUrl)
            .client(apiClient.okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(apiClient.moshi))
            .build()
            .create(InboxApi::class.java)

    /**
     * Suspends until the locale flow emits once, then lets SettingsStore map that stored
     * preference to the value sent to the server.
     */
    private suspend fun resolveLocale(): String {
        val localePref = settingsStore.locale.first()
        return settingsStore.resolveLocale(localePref)
    }

    /**
     * 加载收件箱列表
     */
    suspend fun list(
        filter: String? = null,
        keyword: String? = null,
        page: Int = 1,
        size: Int = 20
    ): Result<InboxListResponse> {
        // Any exception inside the block, including a thrown locale lookup or network error, ends
        // up as Result.failure rather than propagating.
        return runCatching {
            // The locale is sent only with the list request; the other endpoints go out without
            // one.
            val locale = resolveLocale()
            val response = api.list(
                filter = filter,
                keyword = keyword,
                locale = locale,
                page = page,
                size = size
            )
            if (response.isSuccessful) {
                // A 2xx reply with no body still succeeds, yielding an empty default response
                // instead of a failure.
                response.body() ?: InboxListResponse()
            } else {
                // The status code goes into the message, so a 404 reads "加载收件箱失败: 404".
                throw Exception("加载收件箱失败: ${response.code()}")
            }
        }
    }

    /**
     * 获取收件箱统计
     */
    suspend fun stats(): Result<InboxStats> {
        return runCatching {
            val response = api.stats()
            if (response.isSuccessful) {
                response.body() ?: InboxStats()
            } else {
                throw Exception("加载收件箱统计失败: ${response.code()}")
            }
        }
    }

    /**
     * 获取未读消息总数
     */
    suspend fun unreadCount(): Result<Int> {
        return runCatching {
            val response = api.unreadCount()
            if (response.isSuccessful) {
                // A missing body or a null total both yield a count of 0.
                response.body()?.total ?: 0
            } else {
                throw Exception("加载未读数量失败: ${response.code()}")
            }
        }
    }

    /**
     * 标记消息已读
     */
    suspend fun view(chatId: String): Result<Unit> {
        return runCatching {
            val response = api.view(chatId)
            // Only the status is checked; any response body is ignored and success yields Unit.
            if (!response.isSuccessful) {
                throw Exception("标记已读失败: ${response.code()}")
            }
        }
    }

    /**
     * 全部已读
     */
    suspend fun markAllRead(): Result<Unit> {
        return runCatching {
            val response = api.readAll()
            if (!response.isSuccessful) {
                throw Exception("全部已读失败: ${response.code()}")
            }
        }
    }

    /**
     * 收藏消息
     */
    suspend fun bookmark(chatId: String): Result<Unit> {
        return runCatching {
            val response = api.bookmark(chatId)
            if (!response.isSuccessful) {
                throw Exception("收藏失败: ${response.code()}")
            }
        }
    }

    /**
     * 取消收藏
     */
    suspend fun unbookmark(chatId: String): Result<Unit> {
        return runCatching {
            val response = api.unbookmark(chatId)
            if (!response.isSuccessful) {
                throw Exception("取消收藏失败: ${response.code()}")
            }
        }
    }

    /**
     * 置顶消息
     */
    suspend fun pin(chatId: String): Result<Unit> {
        return runCatching {
            val response = api.pin(chatId)
            if (!response.isSuccessful) {
                throw Exception("置顶失败: ${response.code()}")
            }
        }
    }

    /**
     * 取消置顶
     */
    suspend fun unpin(chatId: String): Result<Unit> {
        return runCatching {
            val response = api.unpin(chatId)
            if (!response.isSuccessful) {
                throw Exception("取消置顶失败: ${response.code()}")
            }
        }
    }

    /**
     * 删除消息（按 chatId）
     */
    suspend fun delete(chatId: String): Result<Unit> {
        return runCatching {
            // Deletion goes by chat id through the deleteByChat endpoint, not by an individual
            // message id.
            val response = api.deleteByChat(chatId)
            if (!response.isSuccessful) {
                throw Exception("删除失败: ${response.code()}")
            }
        }
    }
}
