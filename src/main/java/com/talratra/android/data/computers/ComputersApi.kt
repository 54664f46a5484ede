/*
 * Retrofit endpoints that fetch all sandboxes, optionally filtered by node_id (omitted when null),
 * or one by id.
 */
package com.talratra.android.data.computers

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ComputersApi {
    @GET("sandbox")
    suspend fun list(@Query("node_id") nodeId: String? = null): Response<List<BoxInfo>>

    @GET("sandbox/{id}")
    suspend fun get(@Path("id") id: String): Response<BoxInfo>
}
