/*
 * Tests the main screen's bottom tab bar after logging in to the stub server. Each tab opens its
 * screen, the Inbox tab's state description carries the unread count and follows live mail, and
 * the bar hides on a detail screen and returns after a back press. The local await idles the main
 * looper for 50 ms on each poll.
 */
package com.talratra.android.navigation

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talratra.android.MainActivity
import com.talratra.android.testing.YaoAppRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val app = YaoAppRule(MainActivity::class.java)

    private val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /** Waits for [matcher], running the main looper meanwhile (view-model work resumes there). */
    private fun await(matcher: SemanticsMatcher, present: Boolean = true) = app.compose.waitUntil(10_000) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        app.compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun tab(label: String) = app.compose.onNode(isTab and hasText(label))

    @Test
    fun eachTabOpensItsScreenAndInboxShowsTheUnreadCount() {
        // One board gets a task in its first column; one mail is tied to that task's chat and
        // another to a different chat, so the badge should read 2.
        val board = app.server.createBoard("Team board")
        val chatId = app.server.createTask(app.server.columnIds(board)[0], "Write notes")
        app.server.addMail(chatId, "completed", "Notes written", "Done.")
        app.server.addMail("other-chat", "input", "Which format?", "Pick one.")
        app.logIn()

        await(isTab and hasText("Inbox") and hasStateDescription("2"))
        // Each pair is a tab label and a text its screen shows once loaded.
        listOf(
            "Assistants" to "Echo",
            "Inbox" to "Which format?",
            "Computers" to "This machine",
            "Workspace" to "Local workspace",
            "Me" to "Yao Agents",
            "Board" to "Team board",
        ).forEach { (label, content) ->
            tab(label).performClick()
            await(hasText(content))
        }
    }

    @Test
    fun badgeShowsOnlyUnreadMailAndFollowsNewMail() {
        app.logIn()
        await(isTab and hasText("Inbox"))
        // With nothing unread, no tab carries a "0" state description, so the badge is hidden
        // rather than showing zero.
        app.compose.onNode(isTab and hasStateDescription("0")).assertDoesNotExist()
        // Waits until the app has subscribed to the stub's event stream, so the mail added next
        // reaches it as a live event.
        app.compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); app.server.eventClients() > 0 }
        app.server.addMail("c1", "completed", "Report ready", "Done.")
        await(isTab and hasText("Inbox") and hasStateDescription("1"))
    }

    @Test
    fun barHidesOnDetailRoutesAndReturnsOnBack() {
        app.logIn()
        tab("Computers").performClick()
        await(hasText("This machine"))
        app.compose.onNodeWithText("This machine").performClick()
        await(hasText("VNC:", substring = true))
        // On the computer's detail screen, no node with the Tab role exists at all.
        await(isTab, present = false)
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        await(isTab and hasText("Computers"))
        await(hasText("This machine"))
    }
}
