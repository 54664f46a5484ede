/*
 * Builds an AnswerPair from a regex match's first and third capture groups, skipping the second.
 */
package com.talratra.android.feature.chat.components.renderers

import kotlin.text.MatchResult

internal object AnswerSubmissionParser : (MatchResult) -> AnswerPair {
    override fun invoke(m: MatchResult) = AnswerPair(m.groupValues[1], m.groupValues[3])
}
