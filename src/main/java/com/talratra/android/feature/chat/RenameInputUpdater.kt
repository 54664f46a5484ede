/*
 * Text-change callback that copies each edit of the rename field into its shared state.
 */
package com.talratra.android.feature.chat

import androidx.compose.runtime.MutableState

internal class RenameInputUpdater(
    private val renameInputState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        renameInputState.value = text
    }
}
