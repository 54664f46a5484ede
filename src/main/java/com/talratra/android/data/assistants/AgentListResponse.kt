/*
 * Holds one page of Agent records with paging counters; Moshi fills any key missing from the JSON
 * with the default shown.
 */
package com.talratra.android.data.assistants

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class AgentListResponse(
    val data: List<Agent> = emptyList(),
    val page: Int = 1,
    val pagesize: Int = 20,
    val pagecount: Int = 0,
    val next: Int = 0,
    val prev: Int = 0,
    val total: Int = 0,
)
