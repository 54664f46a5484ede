/*
 * Holds an update manifest read from JSON, with every field optional, and parses JSON strings
 * through one shared Moshi instance.
 */
package com.talratra.android.core.updater

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

/**
 * 更新清单，JSON 字段：`version`、`notes`、`pub_date`、`apk`。
 */
@JsonClass(generateAdapter = true)
data class UpdateManifest(
    val version: String? = null,
    val notes: String? = null,
    @Json(name = "pub_date") val pubDate: String? = null,
    val apk: ApkInfo? = null,
) {
    companion object {
        /** Moshi 实例是线程安全的，可在进程生命周期内单例。 */
        private val moshi: Moshi = Moshi.Builder().build()

        /**
         * Any exception thrown while reading is caught and yields null, so callers get no detail
         * on the cause.
         */
        fun parse(json: String): UpdateManifest? = runCatching {
            moshi.adapter(UpdateManifest::class.java).fromJson(json)
        }.getOrNull()
    }
}
