/*
 * Holds OS, architecture, host name, CPU count, memory, shell and temp-dir details read from JSON;
 * absent fields default to empty strings, zero or null.
 */
package com.talratra.android.data.computers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SystemInfo(
    val os: String = "",
    val arch: String = "",
    val hostname: String = "",
    @Json(name = "num_cpu") val numCpu: Int = 0,
    @Json(name = "total_mem") val totalMem: Long? = null,
    val shell: String? = null,
    @Json(name = "temp_dir") val tempDir: String? = null,
)
