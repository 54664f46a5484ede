/*
 * Binds an agent, model and workspace up front, so a caller that has only a chat id and an
 * optional column can start a chat.
 */
package com.talratra.android.feature.assistants.detail

import com.talratra.android.data.assistants.Agent

internal class StartChatAction(
    private val onStartChat: (
        chatId: String,
        agent: Agent,
        model: String?,
        workspaceId: String,
        columnId: String?,
    ) -> Unit,
    private val agent: Agent,
    private val model: String?,
    private val workspaceId: String,
) : (String, String?) -> Unit {
    override fun invoke(chatId: String, columnId: String?) {
        // Fixed values are merged into the callback's chatId, agent, model, workspaceId, columnId
        // order.
        onStartChat(chatId, agent, model, workspaceId, columnId)
    }
}
