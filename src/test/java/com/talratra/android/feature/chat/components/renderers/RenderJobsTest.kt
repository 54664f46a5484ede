/*
 * Drives the whole app under Robolectric against the stub server and checks how an assistant reply
 * renders and behaves. Each test calls chatAndSend, which creates a board task, signs in, opens
 * the task's chat, switches to the keyboard if needed and sends one message. It returns only after
 * the server's runs are idle and the app shows its repeat button, so the reply has fully arrived.
 * The words in the message are the ones whose rendered blocks the test then expects. show scrolls
 * the message list to a matching node before awaiting it, and click builds on show.
 */
package com.talratra.android.feature.chat.components.renderers

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.talratra.android.MainActivity
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The assistant's replies as the chat opened from the board renders them. */
@RunWith(RobolectricTestRunner::class)
class RenderJobsTest {
    /**
     * No setup block is given, so each test makes its board, task and chat through chatAndSend.
     */
    @get:Rule val app = YaoAppRule(MainActivity::class.java)

    // A reply's texts merge into its long-press wrapper, which holds the stand-in's "You said:" line.
    private val reply = hasText("You said:", substring = true)

    @Test
    fun markdownReplyShowsHeadingsListsTablesLinksAndCode() {
        // One message packs in a heading, a list item, a table with a centred second column, a
        // link, inline code and a fenced kotlin block.
        chatAndSend(
            "md\n## Heading\n- item one\n| Col A | Col B |\n|---|:-:|\n| a1 | b1 |\n\n" +
                "[docs](https://example.com/docs)\n\nsay `inline` now\n```kotlin\nval x = 1\n```",
        )
        // Inline code loses its backticks, so the paragraph reads "say inline now". The fence's
        // language label appears upper-cased as KOTLIN.
        listOf("Heading", "item one", "Col A", "b1", "say inline now", "KOTLIN", "val x = 1").forEach {
            show(reply and hasText(it))
        }
        // The unmerged tree is searched because the reply's texts merge into one node. The link
        // opens its paragraph, so a click at the node's left edge lands on the link text.
        app.compose.onNode(hasText("docs") and hasAnyAncestor(hasTestTag("chat_msg_text")), useUnmergedTree = true)
            .performScrollTo().performTouchInput { click(centerLeft) }
        // Robolectric records the started activity instead of launching it. The link must produce
        // an ACTION_VIEW intent whose data is the link address.
        val started = shadowOf(app.compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/docs", started.dataString)
    }

    @Test
    fun codeBlockAndWholeMessageAreCopied() {
        chatAndSend("code\n```\nprint(1)\n```")
        // This is the code block's own Copy button. It copies only the block's body, without the
        // fences.
        click(hasText("Copy") and hasAnyAncestor(reply))
        show(hasText("Copied!"))
        assertEquals("print(1)", clipboard())

        // A long press on the whole reply opens a popup menu. Its Copy copies the raw reply text,
        // "You said:" line and markdown fences included; only the start is checked.
        app.compose.onNode(reply).performTouchInput { longClick() }
        app.compose.await(hasText("Copy") and hasAnyAncestor(isPopup()))
        app.compose.onNode(hasText("Copy") and hasAnyAncestor(isPopup())).performClick()
        assertTrue(clipboard().startsWith("You said: code\n```\nprint(1)\n```"))
    }

    @Test
    fun foldedBlocksOpenToTheirDetail() {
        // One message asks for every foldable block kind at once.
        chatAndSend("thinking tool execute todo plan job agent")
        // header to tap, then what its detail shows
        listOf(
            "Thinking Process" to "The message has",
            "word_count" to "\"text\"",
            "echo" to "\"args\"",
            "Plan" to "Read the message",
            "Word count" to "7 of 7 words counted",
            "Reader" to "Text",
            "Text" to "This message starts with",
        ).forEach { (header, detail) ->
            show(hasText(detail, substring = true), present = false)
            // Each detail is checked absent before its header is tapped, so every block here must
            // start folded.
            click(hasText(header))
            show(hasText(detail, substring = true))
        }
        // The todo list starts open and folds.
        show(hasText("Answer:", substring = true))
        click(hasText("Todo"))
        show(hasText("Answer:", substring = true), present = false)
    }

    @Test
    fun questionIsAnsweredAsTheNextMessage() {
        chatAndSend("question please")
        show(hasText("Next step"))
        // Choosing an option and then Send posts the answer as the user's next message. The card
        // then reads Answered, and the reply echoes the question with the chosen option.
        click(hasText("Mirror it"))
        click(hasText("Send"))
        show(hasText("Answered"))
        show(hasText("You answered:") and hasText("What should I do with “question please” next?: Mirror it"))
    }

    @Test
    fun imageAudioAndVideoAreShownPlayedAndReleased() {
        chatAndSend("image audio video")
        // Tapping the image, found by its content description, opens it in a dialog. Tapping the
        // copy inside the dialog closes it again.
        click(hasContentDescription("One bar per word", substring = true))
        app.compose.await(isDialog())
        app.compose.onNode(hasContentDescription("One bar per word", substring = true) and hasAnyAncestor(isDialog()))
            .performClick()
        app.compose.await(isDialog(), present = false)

        // The video's play glyph swaps its thumbnail for the player view.
        click(hasContentDescription("Play") and hasContentDescription("Video thumbnail"))
        show(hasContentDescription("Video thumbnail"), present = false)
        // The audio block shows its text. Its Play control is tapped to start playback before the
        // chat is left.
        show(hasText("One tone per word"))
        click(hasContentDescription("Play"))
        // Leaving the chat must release the media players. The test waits up to 10 s until no live
        // playback thread remains.
        app.compose.onNodeWithTag("chat_back_btn").performClick()
        app.compose.waitUntil(10_000) { playerThreads() == 0 }
    }

    /**
     * Counts threads across the whole JVM by ExoPlayer's playback thread name, so any live player
     * in the process is counted.
     */
    private fun playerThreads() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive }

    private fun chatAndSend(text: String) {
        // A 5 ms stream delay keeps the reply streaming in pieces while keeping the test short.
        app.server.setStreamDelayMillis(5)
        val board = app.server.createBoard("Render board")
        app.server.createTask(app.server.columnIds(board)[0], "Render chat")
        app.logIn()
        app.compose.await(hasText("Render chat"))
        app.compose.onNode(hasText("Render chat")).performClick()
        // Either tag means the chat screen is ready, whichever input mode it opened in.
        app.compose.await(hasTestTag("chat_input") or hasTestTag("chat_keyboard_btn"))
        // The chat may open in voice mode.
        if (app.compose.onAllNodes(hasTestTag("chat_keyboard_btn")).fetchSemanticsNodes().isNotEmpty()) {
            app.compose.onNodeWithTag("chat_keyboard_btn").performClick()
        }
        app.compose.onNodeWithTag("chat_input").performTextInput(text)
        app.compose.onNodeWithTag("chat_send_btn").performClick()
        // Waits up to 10 s for the server to finish its runs. The app may still be rendering
        // afterwards, hence the next check.
        app.server.awaitRunsIdle(10_000)
        // The run is over for the app too once its last-run actions show.
        show(hasTestTag("chat_repeat_btn"))
    }

    private fun show(matcher: SemanticsMatcher, present: Boolean = true) {
        // The reply streams in: scroll to the node once it is there.
        if (present) app.compose.waitUntil(30_000) {
            // performScrollToNode throws while no node matches yet. runCatching turns that into a
            // retry until 30 s pass. When present is false no scroll is tried, since there is
            // nothing to reach.
            runCatching { app.compose.onNodeWithTag("chat_messages").performScrollToNode(matcher) }.isSuccess
        }
        app.compose.await(matcher, present)
    }

    private fun click(matcher: SemanticsMatcher) {
        show(matcher)
        // waitForIdle lets the tap's effects settle before the caller checks anything.
        app.compose.onNode(matcher).performClick()
        app.compose.waitForIdle()
    }

    private fun clipboard(): String {
        // Reads the first item of the primary clip. It throws if nothing has been copied.
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return cm.primaryClip!!.getItemAt(0).text.toString()
    }
}
