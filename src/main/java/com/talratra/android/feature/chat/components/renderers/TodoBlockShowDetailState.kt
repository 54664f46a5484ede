/*
 * Returns a new Compose MutableState<Boolean> that starts at true, unlike the other detail flags,
 * which start false.
 */
package com.talratra.android.feature.chat.components.renderers

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TodoBlockShowDetailState : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> {
      return mutableStateOf(value = true)
    }
  }
