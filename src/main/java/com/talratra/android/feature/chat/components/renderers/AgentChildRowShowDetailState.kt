/*
 * Returns a new Compose MutableState<Boolean> starting at false; each call gives a separate
 * holder.
 */
package com.talratra.android.feature.chat.components.renderers

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AgentChildRowShowDetailState : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> {
      return mutableStateOf(value = false)
    }
  }
