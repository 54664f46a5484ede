/*
 * Closes the chat settings sheet by setting its shared visibility flag to false.
 */
package com.talratra.android.feature.chat

import androidx.compose.runtime.MutableState

internal class HideSettingsSheetAction(
    private val showSettingsSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSettingsSheet.value = false
    }
}
