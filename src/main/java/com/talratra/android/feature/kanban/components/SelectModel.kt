/*
 * Callable that stores the chosen model string in the shared selectedModel state, replacing any
 * earlier value.
 */
package com.talratra.android.feature.kanban.components

import androidx.compose.runtime.MutableState

internal class SelectModel(
    private val selectedModel: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(model: String) {
        selectedModel.value = model
    }
}
