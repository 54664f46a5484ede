/*
 * Inbox UI tests through MainActivity against the stub server. The rule's setup grants the
 * notification permission, so the live-mail test can find a posted notification. inboxTab finds
 * the tab by role and label, and badge matches the unread count in its state description. row
 * finds an inbox row by text, and rowMenu and category drive its popups. serverGet queries the
 * server with the app's own token to confirm changes reached it apart from the UI. Where the app's
 * work waits on the main looper, the tests advance Robolectric's looper by hand.
 */
package com.talratra.android.feature.inbox

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.talratra.android.MainActivity
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The inbox jobs, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class InboxTest {
    @get:Rule val app = YaoAppRule(MainActivity::class.java) {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    private val ui get() = app.compose
    private val inboxTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasText("Inbox")
    /**
     * The tab carries the unread count as its state description, e.g. "2".
     */
    private fun badge(count: String) = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, count)
    private fun row(text: String) = hasTestTag("inbox_row") and hasText(text, substring = true)
    private fun inPopup(text: String) = hasText(text) and hasAnyAncestor(isPopup())

    private fun openInbox() {
        app.logIn()
        ui.onNode(inboxTab).performClick()
        ui.await(hasTestTag("inbox_category_selector"))
    }

    /**
     * Long-pressing a row opens a popup. The item is matched only inside the popup, because texts
     * like "Bookmark" may also appear elsewhere.
     */
    private fun rowMenu(rowText: String, item: String) {
        ui.await(row(rowText))
        ui.onNode(row(rowText)).performTouchInput { longClick() }
        ui.await(inPopup(item))
        ui.onNode(inPopup(item)).performClick()
    }

    private fun category(label: String) {
        ui.onNodeWithTag("inbox_category_selector").performClick()
        // Labels carry counts such as "Failed (1)", so the option is found by substring among
        // buttons.
        ui.await(hasText(label, substring = true) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        ui.onNode(hasText(label, substring = true) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
    }

    /** What the stand-in answers the signed-in app for this path. */
    private fun serverGet(path: String): String {
        // The URL is the server's open API base plus path, sent with the app's bearer token.
        // body!! throws if the response has none.
        val request = Request.Builder().url(app.server.openApiUrl() + path)
            .header("Authorization", "Bearer ${ui.activity.apiClient.accessToken}").build()
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    private fun seed(vararg mails: Pair<String, String>) =
        mails.forEachIndexed { i, (type, title) -> app.server.addMail("c$i", type, title, "About $title") }

    @Test
    fun categoriesFilterTheListAndShowTheirCounts() {
        seed("completed" to "Report ready", "failed" to "Build broke", "input" to "Which format?")
        openInbox()
        ui.await(row("Which format?"))
        ui.onNodeWithTag("inbox_category_selector").performClick()
        // Each category label shows its count over the three seeded mails, one per type.
        listOf("All (3)", "Bookmarked (0)", "Needs input (1)", "Completed (1)", "Failed (1)", "Archived (0)")
            .forEach { ui.await(hasText(it)) }
        ui.onNode(hasText("Failed (1)")).performClick()
        ui.await(row("Build broke"))
        ui.await(row("Report ready"), present = false)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        (1..25).forEach { app.server.addMail("c$it", "update", "Mail %02d".format(it), "Body $it") }
        openInbox()
        // Mail 25 appears on the first page, and Mail 01 is reached only at the list's end.
        ui.await(row("Mail 25"))
        // Index 20 is the footer spinner after the first page; index 24 exists once the second came.
        ui.onNodeWithTag("inbox_list").performScrollToIndex(InboxViewModel.PAGE_SIZE)
        // Scrolling to index 24 throws until the second page has arrived, so it is retried for up
        // to 10 s.
        ui.waitUntil(10_000) { runCatching { ui.onNodeWithTag("inbox_list").performScrollToIndex(24) }.isSuccess }
        ui.await(row("Mail 01"))
    }

    @Test
    fun pullingDownRefreshesWithTheSpinner() {
        seed("completed" to "Report ready")
        openInbox()
        ui.await(row("Report ready"))
        // ViewModelProvider keyed on the activity returns the same InboxViewModel the screen uses.
        val vm = ViewModelProvider(ui.activity)[InboxViewModel::class.java]
        val refreshing = CopyOnWriteArrayList<Boolean>()
        // The Unconfined dispatcher runs the collector as soon as values arrive, recording every
        // isRefreshing value it is given.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { vm.state.collect { refreshing += it.isRefreshing } }
        ui.onNodeWithTag("inbox_list").performTouchInput { swipeDown() }
        // Each poll idles the main looper so the refresh work runs. The check passes once a true
        // was seen and the latest value is false, meaning the refresh started and finished.
        ui.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            true in refreshing && !refreshing.last()
        }
        watch.cancel()
    }

    @Test
    fun aNewMailShowsUpLiveAndRaisesANotification() {
        openInbox()
        ui.await(hasText("No messages"))
        // Waits until the app holds an event connection to the server, so the mail added next is
        // pushed to it.
        ui.waitUntil(10_000) { app.server.eventClients() > 0 }
        app.server.addMail("c1", "completed", "Deploy finished", "All green.")
        // The live refresh waits 1.5 s on the main looper's clock, which runs only when told to.
        ui.waitUntil(10_000) {
            // Each poll moves the looper clock 100 ms, so the 1.5 s delay passes after about
            // fifteen polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ui.onAllNodes(row("Deploy finished")).fetchSemanticsNodes().isNotEmpty()
        }
        val nm = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        // The notification's text must be the new mail's title.
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Deploy finished" })
    }

    @Test
    fun markingReadAndOpeningAChatClearTheUnreadCount() {
        seed("completed" to "Report ready", "input" to "Which format?")
        openInbox()
        // Both seeded mails start unread, so the badge reads 2.
        ui.await(inboxTab and badge("2"))
        rowMenu("Report ready", "Mark as read")
        ui.await(inboxTab and badge("1"))
        // Opening the other mail's chat marks it read too. The server's unread total must then
        // reach 0.
        ui.onNode(row("Which format?")).performClick()
        ui.await(hasTestTag("chat_back_btn"))
        ui.waitUntil(10_000) { serverGet("agent/inbox/unread-count").contains("\"total\":0") }
    }

    @Test
    fun bookmarkAndPinReachTheServerAndUndo() {
        seed("completed" to "Report ready")
        openInbox()
        rowMenu("Report ready", "Bookmark")
        // A bookmarked row offers a "Remove bookmark" control, and the server's bookmarked filter
        // lists the mail.
        ui.await(row("Report ready") and hasAnyDescendant(hasContentDescription("Remove bookmark")))
        ui.waitUntil(10_000) { serverGet("agent/inbox?filter=bookmarked").contains("Report ready") }
        rowMenu("Report ready", "Remove bookmark")
        ui.waitUntil(10_000) { !serverGet("agent/inbox?filter=bookmarked").contains("Report ready") }

        rowMenu("Report ready", "Pin")
        // Pinning is checked in the server's JSON, then by the row's Pin content description,
        // which goes again after unpinning.
        ui.waitUntil(10_000) { serverGet("agent/inbox").contains("\"inbox_pinned\":true") }
        ui.await(row("Report ready") and hasContentDescription("Pin"))
        rowMenu("Report ready", "Unpin")
        ui.waitUntil(10_000) { serverGet("agent/inbox").contains("\"inbox_pinned\":false") }
        ui.await(row("Report ready") and hasContentDescription("Pin"), present = false)
    }

    @Test
    fun openingAMessageShowsItsChatAndBackReturns() {
        seed("input" to "Which format?")
        openInbox()
        ui.await(row("Which format?"))
        ui.onNode(row("Which format?")).performClick()
        ui.await(hasTestTag("chat_back_btn"))
        ui.await(hasText("Which format?"))
        // Back is sent through the activity's dispatcher on the UI thread and must return to the
        // inbox list.
        ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }
        ui.await(row("Which format?"))
    }

    @Test
    fun retryAfterAFailedLoadShowsTheList() {
        openInbox()
        ui.await(hasText("No messages"))
        val api = ui.activity.apiClient
        val token = api.accessToken
        // The app sends the next load, started by switching category, with a token the server does
        // not accept, so the Retry control shows.
        api.accessToken = "expired"
        category("Failed")
        ui.await(hasText("Retry"))
        // With the token restored, Retry reloads the empty list and the Retry control goes away.
        api.accessToken = token
        ui.onNode(hasText("Retry")).performClick()
        ui.await(hasText("No messages"))
        ui.await(hasText("Retry"), present = false)
    }
}
