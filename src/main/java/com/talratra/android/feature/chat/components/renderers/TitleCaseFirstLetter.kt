/*
 * Upper-cases just the first character, so "hello world" becomes "Hello world"; empty input is
 * returned unchanged.
 */
package com.talratra.android.feature.chat.components.renderers

internal object TitleCaseFirstLetter : Function1<String, CharSequence> {
    override fun invoke(word: String): CharSequence {
      return if (word.isEmpty()) word else word.substring(startIndex = 0, endIndex = 1).uppercase() +
          word.substring(startIndex = 1)
    }
  }
