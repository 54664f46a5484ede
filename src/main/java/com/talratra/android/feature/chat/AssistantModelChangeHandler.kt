/*
 * Applies an assistant and a model picked in the settings sheet to this chat, then closes the
 * sheet.
 */
package com.talratra.android.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class AssistantModelChangeHandler(
    private val chatSettingsViewModel: ChatSettingsViewModel,
    private val chatId: String,
    private val effectiveAssistantId: MutableState<String?>,
    private val chatState: State<ChatState>,
    private val effectiveModel: MutableState<String?>,
    private val showSettingsSheet: MutableState<Boolean>,
) : (String?, String?) -> Unit {
    override fun invoke(newAssistantId: String?, newModel: String?) {
        // The current assistant is the local override, or the session's assistant when there is
        // none. A null or unchanged id skips the task update, so only a real switch is persisted.
        if (newAssistantId != null &&
            newAssistantId != (effectiveAssistantId.value ?: chatState.value.session?.assistantId)
        ) {
            // 智能体真的切换了，写到任务
            chatSettingsViewModel.updateTaskAssistant(chatId, newAssistantId)
        }
        // 不论是否切换智能体，都应用本次选择（含模型）
        effectiveAssistantId.value = newAssistantId
        // A null model is stored as given, replacing any earlier choice.
        effectiveModel.value = newModel
        showSettingsSheet.value = false
    }
}
