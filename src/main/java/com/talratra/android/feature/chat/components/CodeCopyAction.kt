/*
 * Builds a click handler that copies a code block's raw text to the clipboard and then sets a flag
 * so the UI can show that it was copied.
 */
package com.talratra.android.feature.chat.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal fun codeCopyAction(
    clipboard: ClipboardManager,
    block: MarkdownBlock.CodeBlock,
    showCopied: MutableState<Boolean>,
): () -> Unit {
    return {
        clipboard.setText(AnnotatedString(block.code))
        showCopied.value = true
    }
}
