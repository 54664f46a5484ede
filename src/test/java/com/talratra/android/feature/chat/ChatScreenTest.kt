/*
 * Drives the chat screen in MainActivity against the stub server: history and paging, the
 * connection banner, sending and streaming, stopping, retrying and repeating a run, renaming, the
 * settings sheet, the workspace browser with file links, leaving the chat and run errors.
 * app.openChat opens a chat and returns its id, optionally seeding the server first, and app.send
 * sends a message. The server echoes each message back as "You said: …", so the reply text shows
 * what reached it. Its stream can be slowed and its runs awaited, which lets tests act while a
 * reply streams.
 */
package com.talratra.android.feature.chat

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.activity.ComponentDialog
import com.talratra.android.MainActivity
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The conversation screen's jobs, from the board of MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule val app = YaoAppRule(MainActivity::class.java)
    private val c get() = app.compose

    /**
     * Tests treat the stop button's presence as the sign that a reply is streaming.
     */
    private fun stopShown() = hasContentDescription("Stop")

    @Test fun opensWithItsHistoryShowsTheConnectionAndReconnectsAfterADrop() {
        val chatId = app.openChat {
            seedHistory(it, userInput("u1", "Earlier question"), text("a1", "Earlier answer"))
        }
        c.await(hasText("Earlier answer"))
        c.onNodeWithText("Earlier question").assertExists()
        c.onNodeWithText("Echo").assertExists()

        // Closing the server side of the chat's sockets with code 1001 drops the connection.
        app.server.chatSockets(chatId).forEach { it.close(1001, "going away") }
        // The banner shows while the app reconnects and is awaited until it disappears.
        c.await(hasText("Reconnecting…"))
        c.await(hasTestTag("chat_connection_banner"), present = false)
        app.send("still there")
        // A reply after the drop shows that the new connection carries messages.
        c.await(hasText("You said: still there", substring = true))
    }

    @Test fun scrollingToTheTopLoadsTheOlderPage() {
        // 60 seeded messages; the chat opens on the newest ones, so message 9 is not yet shown.
        app.openChat { id -> seedHistory(id, *Array(60) { text("m$it", "Old message $it") }) }
        c.await(hasText("Old message 59"))
        c.onNodeWithText("Old message 9").assertDoesNotExist()
        // Scrolls to index 0 repeatedly, since each scroll to the top can load one older page,
        // until message 0 appears.
        c.waitUntil(10_000) {
            c.onNodeWithTag("chat_messages").performScrollToIndex(0)
            c.onAllNodes(hasText("Old message 0")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun sendsTextAndTheReplyStreamsInButABlankMessageCannotBeSent() {
        app.openChat()
        // Switches from the voice mode the chat opens in to text input.
        c.onNodeWithTag("chat_keyboard_btn").performClick()
        c.onNodeWithTag("chat_send_btn").assertDoesNotExist()
        // Whitespace only keeps the send button hidden.
        c.onNodeWithTag("chat_input").performTextInput("   ")
        c.onNodeWithTag("chat_send_btn").assertDoesNotExist()

        c.onNodeWithTag("chat_input").performTextReplacement("hello there")
        c.onNodeWithTag("chat_send_btn").performClick()
        // Stop appears as the run begins and is still shown while partial text arrives.
        c.await(stopShown())
        c.await(hasText("You said:", substring = true))
        c.onNode(stopShown()).assertExists()
        c.await(hasText("You said: hello there", substring = true))
        // Stop goes away when the stream ends, and the sent text remains as the user's message.
        c.await(stopShown(), present = false)
        c.onNodeWithText("hello there").assertExists()
    }

    @Test fun stopsAStreamingReplyThenRetriesAndRepeatsTheLastMessage() {
        app.openChat()
        // Naming a block kind ("image") keeps the reply short; the slower stream leaves time to stop it.
        app.server.setStreamDelayMillis(200)
        app.send("stop me image")
        c.await(stopShown())
        // Stopping mid-stream means the full echo never arrives.
        c.onNode(stopShown()).performClick()
        c.await(stopShown(), present = false)
        c.onNode(hasText("You said: stop me image", substring = true)).assertDoesNotExist()

        // The stand-in ends a run shortly after its stream; until then it answers "busy".
        app.server.awaitRunsIdle(5_000)
        // Retry runs the last message again, and this time the full echo arrives.
        c.onNodeWithTag("chat_retry_last_btn").performScrollTo().performClick()
        c.await(hasText("You said: stop me image", substring = true), timeoutMs = 20_000)
        c.await(stopShown(), present = false, timeoutMs = 20_000)
        app.server.awaitRunsIdle(5_000)
        // Repeat sends the last message once more and starts another run.
        c.onNodeWithTag("chat_repeat_btn").performScrollTo().performClick()
        c.await(stopShown())
        c.await(stopShown(), present = false, timeoutMs = 20_000)
    }

    @Test fun renamesTheChatFromItsTitle() {
        app.openChat()
        c.onNodeWithText("Write notes").performClick()
        // The exact-text wait below shows that the spaces around the new title are trimmed.
        c.onNodeWithTag("chat_rename_input").performTextReplacement("  Release notes ")
        c.onNodeWithTag("chat_rename_save").performClick()
        c.await(hasText("Release notes"))
        c.onNodeWithText("Write notes").assertDoesNotExist()
    }

    @Test fun settingsChangeTheAssistantAndModelAndShowTheWorkspace() {
        app.openChat()
        c.onNodeWithTag("chat_settings_btn").performClick()
        // The workspace row shows the chat's workspace name.
        c.await(hasTestTag("settings_workspace_value") and hasText("Local workspace"))
        c.onNodeWithTag("settings_assistant_field").performClick()
        c.await(hasText("Mirror"))
        c.onNodeWithText("Mirror").performClick()
        c.onNodeWithTag("settings_model_field").performClick()
        // The option in the open menu, not the field that may show the same text.
        val modelOption = hasText("Echo model") and hasTestTag("settings_model_field").not()
        c.await(modelOption)
        c.onNode(modelOption).performClick()
        c.onNodeWithTag("settings_done_btn").performClick()
        c.await(hasTestTag("settings_done_btn"), present = false)

        app.send("one two three")
        // Mirror reverses the words, and the reply also names the model used.
        c.await(hasText("Mirrored: three two one", substring = true))
        c.await(hasText("Model: echo-1", substring = true))
    }

    @Test fun browsesTheTaskWorkspaceAndPreviewsALinkedFile() {
        // Seeds a file under notes/ in the default workspace before the chat opens.
        app.openChat { putWorkspaceFile(defaultWorkspaceId(), "notes/plan.md", "# Plan\n\nStep one".toByteArray()) }

        c.onNodeWithTag("chat_workspace_btn").performClick()
        c.await(hasTestTag("ws_entry") and hasText("notes"))
        c.onNode(hasTestTag("ws_entry") and hasText("notes")).performClick()
        c.await(hasTestTag("ws_entry") and hasText("plan.md"))
        // Back (in the sheet's window) goes up a level first, then closes the sheet.
        val back = { c.runOnUiThread { (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed() } }
        back()
        c.await(hasTestTag("ws_entry") and hasText("notes"))
        back()
        c.await(hasTestTag("chat_workspace_sheet"), present = false)

        // A message that is only the link; the link sits in the bubble's merged node, so it is found unmerged.
        app.send("workspace://${app.server.defaultWorkspaceId()}/notes/plan.md")
        val link = hasTestTag("ws_ref_link") and hasText("notes/plan.md")
        c.waitUntil(10_000) { c.onAllNodes(link, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // Clicks 2 px in from the left edge of the link node, on its vertical centre.
        c.onNode(link, useUnmergedTree = true).performTouchInput { click(centerLeft.copy(x = 2f)) }
        // The preview sheet shows the file's text and offers a download.
        c.await(hasText("Step one") and hasAnyAncestor(hasTestTag("chat_workspace_preview")))
        c.onNode(hasTestTag("ws_download_btn") and hasAnyAncestor(hasTestTag("chat_workspace_preview"))).assertExists()
    }

    @Test fun backLeavesTheChatAndClosesItsSocket() {
        val chatId = app.openChat()
        // The open chat holds exactly one socket on the server.
        assertEquals(1, app.server.chatSockets(chatId).size)
        c.onNodeWithTag("chat_back_btn").performClick()
        c.await(hasText("Team board"))
        // The socket may close a moment after the board shows, so it is polled.
        c.waitUntil(10_000) { app.server.chatSockets(chatId).isEmpty() }
    }

    @Test fun aFailedRunShowsItsErrorWithRetryAndTheNextRunClearsIt() {
        app.openChat()
        app.server.setStreamDelayMillis(200)
        app.send("error please")
        // The run's error text appears inside the error banner.
        c.await(hasText("You asked for an error", substring = true) and hasAnyAncestor(hasTestTag("chat_error_banner")))
        app.server.awaitRunsIdle(5_000)
        // Retry starts a new run, and once it streams the banner is gone.
        c.onNodeWithTag("chat_retry_btn").performClick()
        c.await(stopShown())
        c.onNodeWithTag("chat_error_banner").assertDoesNotExist()
    }
}
