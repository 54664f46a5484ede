/*
 * Clears a raised copied flag after two seconds; if the flag is already false, it returns at once.
 */
package com.talratra.android.feature.chat.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetCopiedState(showCopied: MutableState<Boolean>) {
    if (showCopied.value) {
        delay(2000)
        showCopied.value = false
    }
}
