/*
 * Returns a new Compose state holding an empty string-to-string map of answers; each call gives a
 * separate holder.
 */
package com.talratra.android.feature.chat.components.renderers

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object QuestionBlockAnswersState : Function0<MutableState<Map<String, String>>> {
    override fun invoke(): MutableState<Map<String, String>> {
      return mutableStateOf(value = emptyMap())
    }
  }
