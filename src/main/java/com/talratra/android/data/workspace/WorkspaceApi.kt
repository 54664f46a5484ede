/*
 * Declares Retrofit suspend calls that list workspace options, fetch one workspace, list a
 * directory's entries and return a file's raw bytes. Each call returns Response, so callers can
 * check the HTTP status before reading the body. fileContent's path must already be URL-encoded.
 */
package com.talratra.android.data.workspace

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface WorkspaceApi {
    /** 工作区选项列表. */
    @GET("workspace/options")
    suspend fun list(): Response<WorkspaceOptionsResponse>

    /** 工作区详情. */
    @GET("workspace/{id}")
    suspend fun get(@Path("id") id: String): Response<Workspace>

    /** 浏览工作区内目录. [path] 为 null 时省略该查询参数. */
    @GET("workspace/{id}/files")
    suspend fun listDir(
        @Path("id") id: String,
        @Query("path") path: String? = null,
    ): Response<List<DirEntry>>

    /**
     * 读取工作区内文件的原始字节. [path] 按已编码形式原样拼入 URL.
     */
    @GET("workspace/{id}/files/{path}")
    suspend fun fileContent(
        @Path("id") id: String,
        @Path(value = "path", encoded = true) path: String,
    ): Response<ResponseBody>
}
