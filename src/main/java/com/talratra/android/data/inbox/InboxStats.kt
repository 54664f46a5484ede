package com.talratra.android.data.inbox

import com.squareup.moshi.JsonClass

/**
 * Message counts per inbox category; a missing key counts 0.
 */
@JsonClass(generateAdapter = true)
data class InboxStats(
  val all: Int = 0,
  val bookmarked: Int = 0,
  val input: Int = 0,
  val completed: Int = 0,
  val failed: Int = 0,
  val archived: Int = 0,
)
