package com.talratra.android.core.model

import com.squareup.moshi.JsonClass

/**
 * Branding / identity settings of a Yao instance.
 */
@JsonClass(generateAdapter = true)
data class WellKnownYao(
    val name: String? = null,
    val version: String? = null,
    val description: String? = null,
    val openapi: String? = null,
    val issuer_url: String? = null,
    val dashboard: String? = null,
    val optional: Map<String, Any?>? = null,
    val disable_system_setting: Boolean? = null,
    val license: YaoLicense? = null,
    val developer: YaoDeveloper? = null,
)
