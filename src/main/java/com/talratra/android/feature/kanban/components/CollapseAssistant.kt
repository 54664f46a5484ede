/*
 * Callable that sets the shared assistantExpanded flag to false; Compose readers of that state
 * then recompose.
 */
package com.talratra.android.feature.kanban.components

import androidx.compose.runtime.MutableState

internal class CollapseAssistant(
    private val assistantExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        assistantExpanded.value = false
    }
}
