/*
 * Request body carrying a required username plus optional captcha and locale fields.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class EntryVerifyRequest(
  public val username: String,
  public val captcha_id: String? = null,
  public val captcha: String? = null,
  public val locale: String? = null,
)
