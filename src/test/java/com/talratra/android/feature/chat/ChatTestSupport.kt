package com.talratra.android.feature.chat

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talratra.android.MainActivity
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import okhttp3.WebSocket
import stubs.yao.YaoStubServer

// The stand-in keeps chats, their history and uploads in a store it does not expose; these helpers
// reach it to put a history in place and to look at a chat's sockets.

private fun YaoStubServer.field(name: String): Any =
    YaoStubServer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

private fun Any.call(name: String, vararg args: Any?): Any? =
    javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
        .apply { isAccessible = true }.invoke(this, *args)

/** Appends messages (as the chat socket sends them) to a chat's history, with rising sequences. */
internal fun YaoStubServer.seedHistory(chatId: String, vararg messages: Map<String, Any?>) {
    val store = field("st")
    synchronized(store) {
        val chat = store.call("chat", chatId)!!
        messages.forEach { m ->
            store.call("addMessage", chat, m.toMutableMap().apply { put("metadata", mapOf("sequence" to store.call("nextSeq", chat))) })
        }
    }
}

/** A stored upload, referred to as `__yao.attachment://<id>`. */
internal fun YaoStubServer.upload(fileName: String, contentType: String, bytes: ByteArray): String =
    "__yao.attachment://" + field("st").call("addUpload", fileName, contentType, bytes)!!.let {
        it.javaClass.getDeclaredField("id").apply { isAccessible = true }.get(it)
    }

@Suppress("UNCHECKED_CAST")
internal fun YaoStubServer.chatSockets(chatId: String): Set<WebSocket> {
    val runs = field("chats")
    val sockets = runs.javaClass.getDeclaredField("sockets").apply { isAccessible = true }.get(runs)
    return (sockets as Map<String, Set<WebSocket>>)[chatId].orEmpty()
}

internal fun text(id: String, content: String, type: String = "text") =
    mapOf("type" to type, "message_id" to id, "props" to mapOf("content" to content), "assistant_id" to "echo")

internal fun userInput(id: String, content: Any) =
    mapOf("type" to "user_input", "message_id" to id, "props" to mapOf("content" to content))

/** Creates a task on a board, signs in and opens the task's chat from the board. */
internal fun YaoAppRule<MainActivity>.openChat(
    title: String = "Write notes",
    seed: YaoStubServer.(chatId: String) -> Unit = {},
): String {
    val board = server.createBoard("Team board")
    val chatId = server.createTask(server.columnIds(board)[0], title)
    server.seed(chatId)
    logIn()
    compose.await(hasText(title))
    compose.onNodeWithText(title).performClick()
    compose.await(hasTestTag("chat_settings_btn"))
    compose.await(hasTestTag("chat_connection_banner"), present = false)
    return chatId
}

/** Switches the input bar to text (it opens in voice mode), types [message] and sends it. */
internal fun YaoAppRule<MainActivity>.send(message: String) {
    if (compose.onAllNodesWithTagCount("chat_input") == 0) compose.onNodeWithTag("chat_keyboard_btn").performClick()
    compose.onNodeWithTag("chat_input").performTextInput(message)
    compose.onNodeWithTag("chat_send_btn").performClick()
}

private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTagCount(tag: String) =
    onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().size
