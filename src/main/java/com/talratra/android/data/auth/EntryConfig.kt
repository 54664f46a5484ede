/*
 * Holds entry configuration flags, a locale and third-party settings; every property is nullable
 * and defaults to null when its key is absent.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EntryConfig(
  val login_with_password: Boolean? = null,
  val login_with_password_popup: Boolean? = null,
  val login_with_social: Boolean? = null,
  val register: Boolean? = null,
  val locale: String? = null,
  val third_party: EntryThirdParty? = null
)
