/*
 * Callable that records the picked assistant id, then overwrites the selected model with that
 * assistant's connector, so choosing an assistant replaces any model picked earlier.
 */
package com.talratra.android.feature.kanban.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.talratra.android.feature.chat.ChatSettingsState

internal class SelectAssistant(
    private val selectedAssistantId: MutableState<String?>,
    private val chatState: State<ChatSettingsState>,
    private val selectedModel: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(id: String) {
        selectedAssistantId.value = id
        val assistant = chatState.value.assistants.find { it.assistantId == id }
        // An id not found in chatState's assistants sets the model to null, clearing any earlier
        // choice.
        selectedModel.value = assistant?.connector
    }
}
