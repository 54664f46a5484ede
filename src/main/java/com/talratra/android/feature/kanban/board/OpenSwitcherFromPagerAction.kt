/*
 * Sets switcherOpen to true when invoked, and calling it again leaves the flag true.
 */
package com.talratra.android.feature.kanban.board

import androidx.compose.runtime.MutableState

private class OpenSwitcherFromPagerAction(private val switcherOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        switcherOpen.value = true
    }
}
