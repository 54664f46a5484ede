/*
 * Holds an id, its text content and a status kept as a plain string.
 */
package com.talratra.android.feature.chat.components.renderers

data class TodoItem(
    val id: String,
    val content: String,
    val status: String,
)
