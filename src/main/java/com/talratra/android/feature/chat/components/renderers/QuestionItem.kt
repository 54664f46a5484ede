/*
 * Holds one question with its header and options; multiSelect defaults to false.
 */
package com.talratra.android.feature.chat.components.renderers

data class QuestionItem(
  val question: String,
  val header: String,
  val options: List<QuestionOption>,
  val multiSelect: Boolean = false,
)
