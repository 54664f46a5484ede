package com.talratra.android.data.inbox

import com.squareup.moshi.JsonClass

/** Unread inbox messages in all categories. */
@JsonClass(generateAdapter = true)
data class UnreadCountResponse(
  val total: Int? = null,
)
