/*
 * Wraps a Retrofit WorkspaceApi built from ApiClient's base URL, HTTP client and Moshi instance,
 * and rebuilds it when that base URL changes. Each suspend call turns a non-successful response
 * into an exception, and that exception, like any other throwable, becomes a failed Result. File
 * paths are encoded with encodePath before they go into a request or a preview URL.
 */
package com.talratra.android.data.workspace

import com.talratra.android.core.network.ApiClient

import java.net.URLEncoder

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CancellationException

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Singleton
class WorkspaceRepository @Inject constructor(
    private val apiClient: ApiClient,
) {
    /**
     * The cached API and the base URL it was built with; getApi compares the two so it picks up a
     * changed base URL.
     */
    private var apiCache: WorkspaceApi? = null
    private var apiBase: String = ""

    private fun getApi(): WorkspaceApi {
        val base = apiClient.baseUrl
        if (apiCache == null || apiBase != base) {
            apiCache = Retrofit.Builder()
                .baseUrl(apiClient.baseUrl)
                .client(apiClient.okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(apiClient.moshi))
                .build()
                .create(WorkspaceApi::class.java)
            apiBase = base
        }
        return apiCache!!
    }

    suspend fun list(): Result<List<Workspace>> {
        // CancellationException is caught and rethrown before the Throwable catch, so coroutine
        // cancellation propagates instead of becoming a failed Result.
        return try {
            val resp = getApi().list()
            if (!resp.isSuccessful) throw Exception("Failed to load workspaces: ${resp.code()}")
            // A successful response with no body, or with null data, gives an empty list.
            Result.success(resp.body()?.data ?: emptyList())
        } catch (e: CancellationException) { throw e } catch (e: Throwable) { Result.failure(e) }
    }

    suspend fun get(id: String): Result<Workspace> {
        return try {
            val resp = getApi().get(id)
            if (!resp.isSuccessful) throw Exception("Failed to load workspace: ${resp.code()}")
            // A successful response with an empty body throws at the non-null assertion, and that
            // error comes back as a failure.
            Result.success(resp.body()!!)
        } catch (e: CancellationException) { throw e } catch (e: Throwable) { Result.failure(e) }
    }

    suspend fun fileContent(id: String, path: String): Result<String> {
        return try {
            val encodedPath = encodePath(path)
            val resp = getApi().fileContent(id, encodedPath)
            if (!resp.isSuccessful) throw Exception("Failed to load file: ${resp.code()}")
            Result.success(resp.body()?.string() ?: "")
        } catch (e: CancellationException) { throw e } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * Uses the same endpoint as fileContent but returns raw bytes; an empty body gives a
     * zero-length array.
     */
    suspend fun fileBytes(id: String, path: String): Result<ByteArray> {
        return try {
            val encodedPath = encodePath(path)
            val resp = getApi().fileContent(id, encodedPath)
            if (!resp.isSuccessful) throw Exception("Failed to load file: ${resp.code()}")
            Result.success(resp.body()?.bytes() ?: ByteArray(0))
        } catch (e: CancellationException) { throw e } catch (e: Throwable) { Result.failure(e) }
    }

    fun filePreviewUrl(id: String, path: String): String {
        // Trimming the trailing slash avoids a double slash before "workspace".
        val base = apiClient.baseUrl.trimEnd('/')
        val encodedPath = encodePath(path)
        return "$base/workspace/$id/preview/$encodedPath"
    }

    suspend fun listDir(id: String, path: String = ""): Result<List<DirEntry>> {
        return try {
            // A blank path is sent as null rather than as an empty string.
            val resp = getApi().listDir(id, path.takeIf { it.isNotBlank() })
            if (!resp.isSuccessful) throw Exception("Failed to list files: ${resp.code()}")
            Result.success(resp.body() ?: emptyList())
        } catch (e: CancellationException) { throw e } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * For example, "docs/my file+1.txt" encodes to "docs%2Fmy+file%2B1.txt" and then becomes
     * "docs/my%20file%2B1.txt", because a literal plus is already %2B.
     */
    companion object {
        /** URL-encode a file path without encoding slashes (keeps path structure). */
        fun encodePath(path: String): String =
            URLEncoder.encode(path, "UTF-8").replace("+", "%20").replace("%2F", "/")
    }
}
