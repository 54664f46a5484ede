package com.talratra.android.feature.chat

import com.talratra.android.data.assistants.Agent
import com.talratra.android.data.llm.LLMProvider
import com.talratra.android.data.workspace.Workspace

/** 对话设置数据（助手、模型、工作区）。 */
data class ChatSettingsState(
    val assistants: List<Agent> = emptyList(),
    val models: List<LLMProvider> = emptyList(),
    val workspaces: List<Workspace> = emptyList(),
    val defaultAssistantId: String? = null,
    val isLoading: Boolean = true,
    val error: String? = null
)
