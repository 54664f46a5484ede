/*
 * Factory for the workspace sheet visibility state, which always starts hidden.
 */
package com.talratra.android.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowWorkspaceSheetInitializer : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
