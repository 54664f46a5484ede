package com.talratra.android.feature.chat.components.renderers

internal object TitleCaseFirstLetter : Function1<String, CharSequence> {
    override fun invoke(it: String): CharSequence {
      // The empty check avoids substring throwing. "tool" becomes "Tool".
      return if (it.isEmpty()) it else it.substring(startIndex = 0, endIndex = 1).uppercase() +
          it.substring(startIndex = 1)
    }
  }
