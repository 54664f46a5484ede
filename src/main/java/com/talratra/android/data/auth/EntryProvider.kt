/*
 * Holds one entry provider as seven optional strings, each defaulting to null, so JSON with any
 * subset of these keys deserializes.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EntryProvider(
    val id: String? = null,
    val label: String? = null,
    val title: String? = null,
    val logo: String? = null,
    val color: String? = null,
    val client_id: String? = null,
    val response_mode: String? = null,
)
