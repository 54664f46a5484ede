/*
 * Formats a question-to-answer entry as an Answer tag, so Size to L gives <Answer question="Size"
 * value="L">L</Answer>.
 */
package com.talratra.android.feature.chat.components.renderers

internal object AnswerTagFormatter : Function1<Map.Entry<String, String>, CharSequence> {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
      val (q, a) = entry
      return """<Answer question="$q" value="$a">$a</Answer>"""
    }
  }
