/*
 * A no-argument callback that opens the board switcher by setting switcherOpen to true.
 */
package com.talratra.android.feature.kanban.board

import androidx.compose.runtime.MutableState

private class OpenSwitcherAction(private val switcherOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        switcherOpen.value = true
    }
}
