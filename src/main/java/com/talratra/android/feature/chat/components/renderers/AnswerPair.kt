/*
 * Holds one question text and its answer text, compared by value.
 */
package com.talratra.android.feature.chat.components.renderers

data class AnswerPair(val question: String, val answer: String)
