/*
 * Marks the message's chat read, then opens that chat, naming it by the source task name or, if
 * that is blank, the title.
 */
package com.talratra.android.feature.inbox

internal class OpenChatAction(
    private val viewModel: InboxViewModel,
    private val msg: InboxMessage,
    private val onOpenChat: (String, String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        viewModel.markRead(msg.chatId)
        onOpenChat(msg.chatId, msg.sourceTaskName.ifBlank { msg.title })
    }
}
