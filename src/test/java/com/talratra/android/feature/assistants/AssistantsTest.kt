/*
 * Drives the assistants list, search, detail and chat start through MainActivity in Robolectric,
 * with YaoAppRule supplying the compose rule and a stub server. Each test logs in and opens the
 * Assistants tab first. Helpers type into the search field, report whether any node shows a text,
 * and start a chat from a card's button through the board-creation step. A SettingsStore on the
 * application context reads the last board and column the app stores when a chat starts, and seeds
 * them beforehand, so tests can check which board and column a chat went to.
 */
package com.talratra.android.feature.assistants

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.talratra.android.MainActivity
import com.talratra.android.core.locale.LocaleManager
import com.talratra.android.data.local.SettingsStore
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssistantsTest {
    @get:Rule val app = YaoAppRule(MainActivity::class.java)
    /**
     * A getter, so each use reads the rule's compose rule at that moment rather than a value
     * captured when the test object was built.
     */
    private val c get() = app.compose
    /**
     * The tests read the app's stored last board and column through this store and seed them
     * before the app starts a chat.
     */
    private val settings = SettingsStore(ApplicationProvider.getApplicationContext(), LocaleManager())

    private fun openAssistants() {
        app.logIn()
        c.onNode(hasText("Assistants") and hasClickAction()).performClick()
        // Waiting for "Mirror" makes sure the list has loaded before a test acts on it.
        c.await(hasText("Mirror"))
    }

    /**
     * The field is cleared first so each query replaces the previous one instead of being appended
     * to it.
     */
    private fun search(q: String) = c.onNodeWithTag("asst_search").run { performTextClearance(); performTextInput(q) }

    /**
     * Reports presence without asserting, so a filter can collect which of several names are on
     * screen.
     */
    private fun shown(text: String) = c.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Starts a chat from a card's send button and waits for the chat screen. */
    private fun startChatFromCard(name: String) {
        // Picks a clickable node below the one showing the name, excluding any node that carries
        // the name itself, which lands on the card's button rather than its title.
        c.onNode(hasClickAction() and hasAnyAncestor(hasText(name)) and !hasText(name)).performClick()
        // The start button is awaited until it is enabled; a click on a disabled button would do
        // nothing.
        c.await(hasTestTag("board_create_start_btn") and isEnabled())
        c.onNodeWithTag("board_create_start_btn").performClick()
        c.await(hasTestTag("chat_back_btn"))
    }

    @Test
    fun listsAssistantsWithTheirAvatars() {
        openAssistants()
        c.onNodeWithText("Echo").assertExists()
        c.onNodeWithText("Says your message back.").assertExists()
        // A server path avatar resolves to a URL, so the image (named after the assistant) is drawn.
        c.onNodeWithContentDescription("Mirror", useUnmergedTree = true).assertExists()
    }

    @Test
    fun searchFiltersAndAnEmptyResultShowsTheEmptyState() {
        openAssistants()
        search("mirror")
        // present = false waits until Echo has gone, which shows that the filter has been applied.
        c.await(hasText("Echo"), present = false)
        c.onNodeWithText("Mirror").assertExists()
        search("nothing like this")
        c.onNodeWithText("No matching assistants").assertExists()
    }

    @Test
    fun searchIsTrimmedCaseBlindAndCoversIdDescriptionConnectorAndTags() {
        // addAssistant returns the new assistant's id, used below as a query that only this
        // assistant matches.
        val id = app.server.addAssistant("Gamma", "Third one")
        openAssistants()
        // Each query maps to the names expected on screen, in list order; "echo-1" matches all
        // three, including the added assistant, through the connector they share.
        val cases = mapOf(
            "  REVERSE " to listOf("Mirror"),      // description
            id to listOf("Gamma"),                  // id
            "demo" to listOf("Echo", "Mirror"),    // tags
            "echo-1" to listOf("Echo", "Mirror", "Gamma"), // connector
        )
        for ((q, expected) in cases) {
            search(q)
            // Lets the filter recompose before the check; the query is the assertion message, so a
            // failure names its case.
            c.waitForIdle()
            assertEquals(q, expected, listOf("Echo", "Mirror", "Gamma").filter(::shown))
        }
    }

    @Test
    fun opensTheDetailWithModelLabelTagsAndFlags() {
        openAssistants()
        c.onNodeWithText("Mirror").performClick()
        c.await(hasText("Echo model"))
        // The connector is shown by its provider's label; tags as chips.
        c.onNodeWithText("demo").assertExists()
        c.onNodeWithText("mirror").assertExists()
        c.onNodeWithText("Allowed").assertExists()  // mentionable
        c.onNodeWithText("Disabled").assertExists() // not automated
        // Built in and read-only: only the built-in row is shown.
        c.onNodeWithText("Built-in").assertExists()
        c.onNodeWithText("Read-only").assertDoesNotExist()
    }

    @Test
    fun startsAChatFromTheListWithAssistantModelWorkspaceAndColumn() {
        openAssistants()
        startChatFromCard("Echo")
        c.onNodeWithText("Echo").assertExists()
        c.onNodeWithTag("chat_workspace_btn").assertExists()
        // The settings sheet shows the assistant's model and the chat's workspace.
        c.onNodeWithTag("chat_settings_btn").performClick()
        c.await(hasText("Echo model"))
        // A model, workspace or column id in the wrong place would show here instead.
        c.onNodeWithText("Local workspace", substring = true).assertExists()
    }

    @Test
    fun withNoBoardTheChatGoesToANewDefaultBoardsFirstColumn() {
        openAssistants()
        // Opens the detail by tapping the name, then starts the chat from there rather than from
        // the card's button.
        c.onNodeWithText("Echo").performClick()
        c.await(hasText("Start chat"))
        c.onNodeWithText("Start chat").performClick()
        c.await(hasTestTag("board_create_start_btn") and isEnabled())
        c.onNodeWithTag("board_create_start_btn").performClick()
        c.await(hasTestTag("chat_back_btn"))
        // The board the chat went to is stored as the last board; its stored column must be the
        // first column the server reports for that board.
        val board = runBlocking { settings.lastBoardId.first() }!!
        assertEquals(app.server.columnIds(board).first(), runBlocking { settings.lastColumnId(board).first() })
        c.onNodeWithTag("chat_back_btn").performClick()
        c.runOnUiThread { c.activity.onBackPressedDispatcher.onBackPressed() } // the detail, then the list
        // Back on the main screen, the Board tab should list the board that the chat start
        // created.
        c.onNode(hasText("Board") and hasClickAction()).performClick()
        c.await(hasText("Default board"))
    }

    @Test
    fun theLastBoardAndColumnAreKeptAndAGoneBoardFallsBackToTheFirst() {
        val first = app.server.createBoard("First")
        val second = app.server.createBoard("Second")
        // The second column, so keeping it can be told apart from a fallback to the first column.
        val kept = app.server.columnIds(second)[1]
        // Seeded before the list opens, so the first chat start should reuse both values.
        runBlocking { settings.setLastBoardId(second); settings.setLastColumnId(second, kept) }
        openAssistants()
        startChatFromCard("Echo")
        runBlocking {
            assertEquals(second, settings.lastBoardId.first())
            assertEquals(kept, settings.lastColumnId(second).first())
            // An id the server has no board for, so the next chat start must fall back.
            settings.setLastBoardId("gone")
        }
        c.onNodeWithTag("chat_back_btn").performClick()
        // With the stored board gone, the start falls back to the first board and its first column
        // and stores them as the new last values.
        startChatFromCard("Echo")
        runBlocking {
            assertEquals(first, settings.lastBoardId.first())
            assertEquals(app.server.columnIds(first).first(), settings.lastColumnId(first).first())
        }
    }

    @Test
    fun theCreateActionOpensTheCreationScreen() {
        openAssistants()
        c.onNodeWithContentDescription("Create").performClick()
        c.await(hasText("New assistant"))
    }
}
