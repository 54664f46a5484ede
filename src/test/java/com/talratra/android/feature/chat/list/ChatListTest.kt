/*
 * UI tests of the chat list reached from the Me tab. The rule's setup creates one board column
 * with three tasks, whose chats the list shows. The private reflection helpers at the bottom read
 * the stub server's private store to find chat ids by title. They also overwrite fields such as
 * archived, running and updated before the app loads the list. shown reports which of the three
 * known titles are on screen and asserts the expected set.
 */
package com.talratra.android.feature.chat.list

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talratra.android.MainActivity
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.yao.YaoStubServer

@RunWith(RobolectricTestRunner::class)
class ChatListTest {
    /**
     * Tasks are created through the server before the app starts. Each task's chat carries the
     * task's title, which chatIds relies on to find it.
     */
    @get:Rule val app = YaoAppRule(MainActivity::class.java) {
        val column = server.columnIds(server.createBoard("Work")).first()
        listOf("Alpha plan", "Beta notes", "Gamma run").forEach { server.createTask(column, it) }
    }
    /**
     * A getter, so each use reads the rule's current compose rule.
     */
    private val c get() = app.compose

    private fun openChats() {
        app.logIn()
        c.onNode(hasText("Me") and hasClickAction()).performClick()
        c.await(hasText("Chats"))
        // The Chats entry may sit below the fold, so it is scrolled to before the tap.
        c.onNodeWithText("Chats").performScrollTo().performClick()
        c.await(hasText("Alpha plan"))
    }

    private fun shown(vararg titles: String) =
        listOf("Alpha plan", "Beta notes", "Gamma run").filter { c.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
            .also { assertEquals(titles.toList(), it) }

    @Test
    fun listsTheSessionsUnderTheirTimeGroupHeaders() {
        openChats()
        // All three chats were just created, so they fall under Today.
        c.onNodeWithText("Today").assertExists()
        shown("Alpha plan", "Beta notes", "Gamma run")
    }

    @Test
    fun searchReloadsTheListWithTheKeywords() {
        openChats()
        // The search field is taken as the only node that accepts text input.
        c.onNode(hasSetTextAction()).performTextInput("beta")
        c.await(hasText("Alpha plan"), present = false)
        c.await(hasText("Beta notes"))
        shown("Beta notes")
        c.onNode(hasSetTextAction()).performTextClearance() // a blank query lists everything again
        c.await(hasText("Alpha plan"))
        shown("Alpha plan", "Beta notes", "Gamma run")
    }

    @Test
    fun filtersAllActiveAndArchived() {
        // Destructuring takes ids in the order the titles are given. Alpha's id is skipped.
        val (_, beta, gamma) = app.server.chatIds("Alpha plan", "Beta notes", "Gamma run")
        app.server.setChat(beta, "archived", true)
        app.server.setChat(gamma, "archived", true)
        app.server.setChat(gamma, "running", true) // a running session counts as active whatever its status
        openChats()
        // Archived shows the two archived chats, including the running one.
        c.onNodeWithText("Archived").performClick()
        c.await(hasText("Alpha plan"), present = false)
        shown("Beta notes", "Gamma run")
        // Active shows Alpha, which is not archived, and Gamma, which is archived but running.
        c.onNodeWithText("Active").performClick()
        c.await(hasText("Alpha plan"))
        shown("Alpha plan", "Gamma run")
        c.onNodeWithText("All").performClick()
        c.await(hasText("Beta notes"))
        shown("Alpha plan", "Beta notes", "Gamma run")
    }

    @Test
    fun aFilterDropsTheGroupsItEmptiesAndShowsTheEmptyStateWhenNothingIsLeft() {
        val (alpha) = app.server.chatIds("Alpha plan")
        // Moving Alpha's update time back one day puts it under Yesterday, while Beta and Gamma
        // stay under Today.
        app.server.setChat(alpha, "updated", Instant.now().minus(Duration.ofDays(1)))
        openChats()
        c.onNodeWithText("Yesterday").assertExists()
        c.onNodeWithText("Archived").performClick()
        // No chat is archived, so both group headers go and the empty-state text shows instead.
        c.await(hasText("暂无对话"))
        c.onNodeWithText("Yesterday").assertDoesNotExist()
        c.onNodeWithText("Today").assertDoesNotExist()
    }

    @Test
    fun aSessionWhoseIdIsAGroupKeyIsListedBesideItsHeader() {
        // The mail's chat id is "today", the same word as a group key. Both the session and the
        // Today header must still be listed.
        app.server.addMail("today", "input", "Named like its group", "hi")
        openChats()
        c.await(hasText("Named like its group"))
        c.onNodeWithText("Today").assertExists()
    }

    @Test
    fun opensASessionsChat() {
        openChats()
        c.onNodeWithText("Beta notes").performClick()
        c.await(hasTestTag("chat_back_btn"))
        c.onNodeWithText("Beta notes").assertExists()
    }

    @Test
    fun startsANewChat() {
        openChats()
        // The new chat opens with the title "New chat", checked after the back button shows.
        c.onNodeWithContentDescription("New chat").performClick()
        c.await(hasTestTag("chat_back_btn"))
        c.onNodeWithText("New chat").assertExists()
    }
}

// The stand-in keeps its chats in a store it does not expose; these reach it to mark a chat archived,
// running or last updated at another time.

private fun YaoStubServer.store(): Any =
    YaoStubServer::class.java.getDeclaredField("st").apply { isAccessible = true }.get(this)

/**
 * Matches each title against the private title field of every stored chat and returns the keys in
 * the order the titles were given. first throws if a title has no chat.
 */
private fun YaoStubServer.chatIds(vararg titles: String): List<String> {
    val chats = store().javaClass.getDeclaredField("chats").apply { isAccessible = true }.get(store()) as Map<*, *>
    return titles.map { t ->
        chats.entries.first { e -> e.value!!.javaClass.getDeclaredField("title").apply { isAccessible = true }.get(e.value) == t }.key as String
    }
}

/**
 * Synchronizes on the store, as seedHistory does, while writing. The value's type must fit the
 * field, such as Boolean or Instant, or Field.set throws IllegalArgumentException.
 */
private fun YaoStubServer.setChat(chatId: String, field: String, value: Any) {
    val store = store()
    synchronized(store) {
        val chat = (store.javaClass.getDeclaredField("chats").apply { isAccessible = true }.get(store) as Map<*, *>)[chatId]!!
        chat.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(chat, value)
    }
}
