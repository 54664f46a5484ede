/*
 * Immutable pair of an integer output mode and a flag for whether speakerphone is on.
 */
package com.talratra.android.feature.chat.components.renderers

internal data class OutputRouteState(
  val mode: Int,
  val speakerphoneOn: Boolean,
)
