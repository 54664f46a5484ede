/*
 * A reusable callback that closes a preview by setting the shared previewOpen state to false.
 */
package com.talratra.android.feature.chat.components.renderers

import androidx.compose.runtime.MutableState

internal class PreviewCloseAction(
    private val previewOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        previewOpen.value = false
    }
}
