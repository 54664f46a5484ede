/*
 * Sorts workspace file paths into image, Markdown or HTML by their lowercased extension, so the
 * right preview can be chosen.
 */
package com.talratra.android.feature.workspace.preview

private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")
private val MARKDOWN_EXTENSIONS = setOf("md", "markdown")

/**
 * Everything after the last dot, for example "a/Photo.JPG" gives "jpg".
 */
private fun extensionOf(path: String): String = path.substringAfterLast('.', "").lowercase()

fun isImagePath(path: String): Boolean = extensionOf(path) in IMAGE_EXTENSIONS

fun isMarkdownPath(path: String): Boolean = extensionOf(path) in MARKDOWN_EXTENSIONS

private val HTML_EXTENSIONS = setOf("html", "htm")

fun isHtmlPath(path: String): Boolean = extensionOf(path) in HTML_EXTENSIONS
