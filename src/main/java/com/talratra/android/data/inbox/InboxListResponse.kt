/*
 * Holds one page of inbox items plus total, page and size, all defaulted.
 */
package com.talratra.android.data.inbox

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InboxListResponse(
  val mails: List<InboxItem> = emptyList(),
  val total: Int = 0,
  val page: Int = 1,
  val size: Int = 20,
)
