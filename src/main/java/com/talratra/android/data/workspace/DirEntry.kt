package com.talratra.android.data.workspace

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 文件条目:
 *
 * ```
 * { name, is_dir, size, mod_time }
 * ```
 */
@JsonClass(generateAdapter = true)
data class DirEntry(
    val name: String = "",
    @Json(name = "is_dir") val isDir: Boolean = false,
    /** 字节数. */
    val size: Long = 0L,
    /** 最后修改时间; 可能为 null. */
    @Json(name = "mod_time") val modTime: String? = null,
)
