/*
 * Holds an optional list of providers, which is null when not given.
 */
package com.talratra.android.data.auth

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class EntryThirdParty(
  public val providers: List<EntryProvider>? = null,
)
