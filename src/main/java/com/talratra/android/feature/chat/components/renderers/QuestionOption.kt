/*
 * One option with a label and a description that defaults to null.
 */
package com.talratra.android.feature.chat.components.renderers

data class QuestionOption(val label: String, val description: String? = null)
