/*
 * Holds optional license validity, edition and product names, null by default.
 */
package com.talratra.android.core.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class YaoLicense(
    val valid: Boolean? = null,
    val edition: String? = null,
    val product: List<String>? = null
)
