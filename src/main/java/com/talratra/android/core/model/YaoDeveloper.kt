/*
 * Holds a developer's five optional text fields, each defaulting to null.
 */
package com.talratra.android.core.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class YaoDeveloper(
    val id: String? = null,
    val name: String? = null,
    val info: String? = null,
    val email: String? = null,
    val homepage: String? = null
)
