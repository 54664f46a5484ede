/*
 * Plain value describing a cloud server, where only name, slug and url are required.
 */
package com.talratra.android.data.servers

data class CloudServerInfo(
    val name: String,
    val slug: String,
    val url: String,
    val region: String? = null,
    val status: String? = null,
    val contactEmail: String? = null,
)
