/*
 * Holds the connection state for one Yao server and builds the HTTP clients that talk to it.
 * `connect` serializes on a mutex and fetches /.well-known/yao. Only on success does it store the
 * URL and OpenAPI prefix, then drop the cached `AuthApi`, token and cookies so that later services
 * rebuild against the new `baseUrl`. Every request goes through one lazily built `OkHttpClient`.
 * Its interceptor reads the current token on each call, so setting `accessToken` affects services
 * already created. `fetchCloudServers` is independent of the stored server: it posts to a given
 * cloud base and maps the returned array into `CloudServerInfo`.
 */
package com.talratra.android.core.network

import com.squareup.moshi.Moshi
import com.talratra.android.core.model.WellKnownYao
import com.talratra.android.data.auth.AuthApi
import com.talratra.android.data.kanban.FlexibleJsonAdapter
import com.talratra.android.data.servers.CloudServerInfo
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Yao Server API 客户端。
 *
 * - 支持连接用户指定的 Yao Server URL
 * - 从 /.well-known/yao 发现 OpenAPI 基础路径
 * - 动态构建 Retrofit BaseURL
 * - 管理 Cookie Session
 * - 自动注入 Bearer Token（OAuth 2.0）
 */
@Singleton
class ApiClient @Inject constructor(
    private val cookieStore: InMemoryCookieStore
) {

    /** 连接序列化锁 */
    private val mutex = Mutex()

    /** 当前连接的 Yao Server URL */
    private var _serverUrl: String = ""

    /** OpenAPI 路径前缀（如 /v1） */
    private var _openApiBase: String = "/v1"

    val serverUrl: String get() = _serverUrl
    val openApiBase: String get() = _openApiBase
    /**
     * Connected simply means a non-blank URL is stored; `disconnect` sets it back to empty.
     */
    val isConnected: Boolean get() = _serverUrl.isNotBlank()

    /** OAuth Bearer Token */
    private var _accessToken: String? = null
    /**
     * The token is read by the interceptor at request time, and both `connect` and `disconnect`
     * reset it to null.
     */
    var accessToken: String?
        get() = _accessToken
        set(value) { _accessToken = value }

    /** 动态计算完整的 BaseURL（含 OpenAPI 前缀） */
    val baseUrl: String
        get() {
            val base = if (_serverUrl.endsWith("/")) _serverUrl.dropLast(1) else _serverUrl
            val full = "$base$_openApiBase"
            return if (full.endsWith("/")) full else "$full/"
        }

    /** OkHttpClient：Cookie + Token 注入 + 日志 + 超时 */
    val okHttpClient: OkHttpClient by lazy { buildOkHttpClient() }

    /** Moshi JSON 转换 */
    val moshi: Moshi = Moshi.Builder()
        .add(FlexibleJsonAdapter())
        .build()

    /**
     * 连接到 Yao Server。
     * 1. 拉取 /.well-known/yao
     * 2. 解析 OpenAPI 路径前缀
     * 3. 保存连接配置
     */
    suspend fun connect(serverUrl: String): Result<WellKnownYao> = mutex.withLock {
        val normalizedUrl = serverUrl.trimEnd('/')
        val wellKnownResult = fetchWellKnown(normalizedUrl)

        // State changes only on success, so a failed connect leaves the previous server, token and
        // cookies in place.
        wellKnownResult.onSuccess { wellKnown ->
            _serverUrl = normalizedUrl
            // A well-known document without an openapi field falls back to "/v1".
            _openApiBase = wellKnown.openapi ?: "/v1"

            // 重建 AuthApi（BaseURL 已变化）
            _authApi = null
            // The token and cookies belonged to the previous server, so they are discarded along
            // with the cached service.
            _accessToken = null
            cookieStore.clear()  // 清除旧实例的 Cookie
        }

        wellKnownResult
    }

    /** 从服务器拉取 .well-known/yao */
    private suspend fun fetchWellKnown(serverUrl: String): Result<WellKnownYao> {
        // `execute()` blocks, so the call is moved to the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val url = "$serverUrl/.well-known/yao"
                val request = Request.Builder().url(url).get().build()
                val response = okHttpClient.newCall(request).execute()

                val text = response.body?.string()
                // A well-known document is parsed only for a 2xx status with a body.
                if (response.isSuccessful && text != null) {
                    val adapter = moshi.adapter(WellKnownYao::class.java)
                    val parsed = adapter.fromJson(text)
                    if (parsed != null) {
                        Result.success(parsed)
                    } else {
                        Result.failure(Exception("WellKnown JSON 解析失败"))
                    }
                } else {
                    // .well-known/yao 拉取失败，尝试使用默认 OpenAPI 路径
                    _openApiBase = "/v1"
                    // Any non-2xx status still counts as success, with the default "/v1" prefix,
                    // so servers without a discovery document remain connectable.
                    Result.success(WellKnownYao(
                        openapi = "/v1"
                    ))
                }
            } catch (e: Exception) {
                // Network errors and malformed JSON (which the Moshi adapter throws) come back as
                // a failed `Result` rather than being thrown.
                Result.failure(e)
            }
        }
    }

    /** 断开连接 */
    fun disconnect() {
        // This repeats the reset done in `connect` and also clears the URL, so `isConnected`
        // becomes false.
        _serverUrl = ""
        _openApiBase = "/v1"
        _accessToken = null
        _authApi = null
        cookieStore.clear()
    }

    // ================================================================
    //  Retrofit services
    // ================================================================

    private var _authApi: AuthApi? = null
    val authApi: AuthApi
        get() {
            // The service is built once against the `baseUrl` current at first access and reused
            // until `connect` or `disconnect` nulls it.
            if (_authApi == null) {
                _authApi = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .build()
                    .create(AuthApi::class.java)
            }
            return _authApi!!
        }

    /**
     * 通用的 Retrofit 服务创建，各 Repository 需要时使用。
     */
    inline fun <reified T> createService(): T =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(T::class.java)

    // ================================================================
    //  OkHttp 构建
    // ================================================================

    private fun buildOkHttpClient(): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // HEADERS level logs request and response lines with headers but no bodies.
            level = HttpLoggingInterceptor.Level.HEADERS
            // 日志中隐去凭据
            redactHeader("Authorization")
            redactHeader("Cookie")
        }

        // Token 注入拦截器：请求未自带 Authorization 时注入 Bearer token。
        val tokenInterceptor = Interceptor { chain ->
            val original = chain.request()
            // An Authorization header the caller set explicitly is left untouched, so the bearer
            // token never overrides it.
            val hasAuthHeader = original.header("Authorization") != null
            // The token is copied once so the null check and the header use the same value.
            val token = _accessToken

            if (token != null && !hasAuthHeader) {
                val newRequest = original.newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
                chain.proceed(newRequest)
            } else {
                chain.proceed(original)
            }
        }

        // The token interceptor is added before the logging one, so logged requests show the
        // injected (redacted) Authorization header.
        return OkHttpClient.Builder()
            .cookieJar(cookieStore)
            .addInterceptor(tokenInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()
    }

    // ================================================================
    //  云服务器列表
    // ================================================================

    /**
     * 拉取可用云服务器列表。
     */
    suspend fun fetchCloudServers(cloudBase: String, apiLocale: String): List<CloudServerInfo> {
        return withContext(Dispatchers.IO) {
            // The body is a JSON call with the locale as the only argument; "en-us" gives
            // {"method":"ServerList","args":["en-us"]}.
            val body = """{"method":"ServerList","args":["$apiLocale"]}"""
                .toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$cloudBase/v1/__yao/sui/v1/run/servers")
                .post(body)
                .build()
            // Unlike `fetchWellKnown`, network errors here propagate to the caller as exceptions.
            val response = okHttpClient.newCall(request).execute()
            // `use` closes the response on every path, including the throws below.
            response.use {
                if (!response.isSuccessful) {
                    throw Exception("获取云服务器列表失败 (${response.code})")
                }
                val resp = response.body?.string()
                    ?: throw Exception("云服务器列表响应为空")
                // The top-level response must be a JSON array; anything else makes `JSONArray`
                // throw.
                val arr = JSONArray(resp)
                buildList {
                    for (i in 0 until arr.length()) {
                        // Each element must be an object, otherwise `getJSONObject` throws and the
                        // whole list fails.
                        val obj = arr.getJSONObject(i)
                        // The name falls back to the slug, and empty optional fields become null:
                        // {"slug":"eu"} gives name "eu", slug "eu", url "" and null region, status
                        // and contact.
                        add(CloudServerInfo(
                            name = obj.optString("name", obj.optString("slug", "")),
                            slug = obj.optString("slug", ""),
                            url = obj.optString("url", ""),
                            region = obj.optString("region", "").ifEmpty { null },
                            status = obj.optString("status", "").ifEmpty { null },
                            contactEmail = obj.optString("contact_email", "").ifEmpty { null },
                        ))
                    }
                }
            }
        }
    }
}
