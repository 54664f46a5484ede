package com.talratra.android.feature.assistants.detail

import androidx.compose.runtime.MutableState

/**
 * Opens the chat sheet by setting its state to true.
 */
internal class OpenChatSheet(
    private val chatSheetOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Setting true again while the sheet is already open changes nothing.
     */
    override fun invoke() {
        chatSheetOpen.value = true
    }
}
