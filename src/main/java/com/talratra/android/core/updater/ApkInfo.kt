/*
 * Holds an optional url and sha256 string, both defaulting to null.
 */
package com.talratra.android.core.updater

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApkInfo(val url: String? = null, val sha256: String? = null)
