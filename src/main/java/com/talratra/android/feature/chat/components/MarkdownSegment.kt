/*
 * Holds one run of text with its inline styles and an optional link target.
 */
package com.talratra.android.feature.chat.components

data class MarkdownSegment(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val link: String? = null,
)
