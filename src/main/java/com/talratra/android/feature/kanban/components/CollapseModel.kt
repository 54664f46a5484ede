/*
 * Callable that sets the shared modelExpanded flag to false; Compose readers of it recompose.
 */
package com.talratra.android.feature.kanban.components

import androidx.compose.runtime.MutableState

internal class CollapseModel(
    private val modelExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        modelExpanded.value = false
    }
}
