/*
 * Callable that sets the shared showCreate flag to true; calling it again leaves it true.
 */
package com.talratra.android.feature.kanban.components

import androidx.compose.runtime.MutableState

internal class BoardSwitcherSheetShowCreate(
    private val showCreate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCreate.value = true
    }
}
