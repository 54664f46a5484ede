/*
 * Callable that sets the shared showCreate flag to false each time it runs.
 */
package com.talratra.android.feature.kanban.components

import androidx.compose.runtime.MutableState

internal class BoardSwitcherSheetDismissCreate(
    private val showCreate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCreate.value = false
    }
}
