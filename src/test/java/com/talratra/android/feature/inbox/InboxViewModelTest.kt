/*
 * Tests how InboxViewModel pages, switches category and rolls back failed actions, using a
 * MockWebServer whose dispatcher builds inbox pages on the fly. Each test builds a view model
 * wired to the server through a real ApiClient and repository. It then runs the main looper until
 * the state meets a condition and checks the requests the dispatcher recorded. Three volatile
 * flags, set from the test thread and read on the server's threads, choose which page fails,
 * whether actions fail and which filter answers late.
 */
package com.talratra.android.feature.inbox

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.talratra.android.core.locale.LocaleManager
import com.talratra.android.core.network.ApiClient
import com.talratra.android.core.network.InMemoryCookieStore
import com.talratra.android.core.notification.NotificationHelper
import com.talratra.android.data.event.GlobalEventWebSocket
import com.talratra.android.data.inbox.InboxRepository
import com.talratra.android.data.local.SettingsStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The paging, category and rollback rules of the inbox, against a server whose answers the test steers. */
@RunWith(RobolectricTestRunner::class)
class InboxViewModelTest {
    /** "filter:page" of each list request, and "METHOD path" of each action. */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Page number answered with 500; 0 matches no page the tests ask for, since they start at page
     * 1.
     */
    @Volatile private var failPage = 0
    @Volatile private var failActions = false
    /**
     * Filter whose list answer is held back 500 ms, so a request sent earlier can be answered
     * after a later one.
     */
    @Volatile private var slowFilter: String? = null

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val path = url.encodedPath
                return when {
                    path == "/v1/agent/inbox" -> {
                        // Every list request must carry both filter and page; the page is parsed
                        // as a number.
                        val filter = url.queryParameter("filter")!!
                        val page = url.queryParameter("page")!!.toInt()
                        requests += "$filter:$page"
                        // The request is recorded before the failure check, so a failed page still
                        // appears in requests; this is why "all:2" is listed twice in the first
                        // test.
                        if (page == failPage) return MockResponse().setResponseCode(500)
                        // "all" has 45 mails and any other filter has 2, matching the fixed stats
                        // answer below.
                        val total = if (filter == "all") 45 else 2
                        // Page p holds ids (p-1)*PAGE_SIZE+1 up to the smaller of p*PAGE_SIZE and
                        // total. With the 20 a page that the first test's counts imply, page 3 of
                        // "all" gives 41..45 (five mails), and page 1 of "failed" gives 1..2.
                        val mails = ((page - 1) * InboxViewModel.PAGE_SIZE + 1..minOf(page * InboxViewModel.PAGE_SIZE, total)).joinToString(",") {
                            """{"mail_id":"$filter-$it","chat_id":"c-$filter-$it","type":"$filter","has_unread":true}"""
                        }
                        MockResponse().setBody("""{"mails":[$mails],"total":$total}""")
                            .apply { if (filter == slowFilter) setBodyDelay(500, TimeUnit.MILLISECONDS) }
                    }
                    // Stats and unread count are fixed, so a test can wait for them to reach the
                    // view model's state.
                    path == "/v1/agent/inbox/stats" -> MockResponse().setBody("""{"all":45,"failed":2}""")
                    path == "/v1/agent/inbox/unread-count" -> MockResponse().setBody("""{"total":3}""")
                    // Any other PUT counts as a chat action; with failActions set it gets a 500,
                    // which should undo the optimistic change.
                    request.method == "PUT" -> {
                        requests += "PUT $path"
                        MockResponse().setResponseCode(if (failActions) 500 else 200).setBody("{}")
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        // Started inside apply, so the server is already listening when newViewModel asks for its
        // URL.
        start()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * The view model loads its first page without being asked, so the client is connected to the
     * server before the view model is built.
     */
    private fun newViewModel(): InboxViewModel {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val api = ApiClient(InMemoryCookieStore())
        runBlocking { api.connect(server.url("/").toString()) }
        return InboxViewModel(
            InboxRepository(api, SettingsStore(context, LocaleManager())),
            GlobalEventWebSocket(api),
            NotificationHelper(context),
        )
    }

    /** Runs the main looper (where the view model resumes) until [done] holds. */
    private fun InboxViewModel.until(done: (InboxState) -> Boolean) {
        // Deadline of 5 s; the check fails with the state it was stuck in.
        val end = System.currentTimeMillis() + 5_000
        while (!done(state.value)) {
            check(System.currentTimeMillis() < end) { "timed out at ${state.value}" }
            // Runs the continuations posted to the main looper, then sleeps briefly so the server
            // threads can answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Used to show that nothing more happens: it waits long enough for a stray request or answer,
     * then drains the looper.
     */
    private fun settle(ms: Long = 200) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loadMoreAsksForTheNextPageUntilTheTotalAndAgainForAPageThatFailed() {
        val vm = newViewModel()
        vm.until { it.messages.size == InboxViewModel.PAGE_SIZE }
        assertTrue(vm.state.value.hasMore)

        // Page 2 now fails, so loadMore must end with an error and without the loading flag, and
        // keep the 20 mails it already has.
        failPage = 2
        vm.loadMore()
        vm.until { it.error != null && !it.isLoadingMore }
        assertEquals(InboxViewModel.PAGE_SIZE, vm.state.value.messages.size)

        // With the failure cleared, the same loadMore asks for page 2 again rather than skipping
        // to page 3.
        failPage = 0
        vm.loadMore()
        vm.until { it.messages.size == 40 }
        vm.loadMore()
        vm.until { it.messages.size == 45 }
        assertFalse(vm.state.value.hasMore)
        // hasMore is false at 45 of 45, so this call must send no request; settle gives one time
        // to show up if it were sent.
        vm.loadMore()
        settle()

        assertEquals(listOf("all:1", "all:2", "all:2", "all:3"), requests)
        // The ids must run 1..45 in order with no duplicates, so the retried page was not appended
        // twice.
        assertEquals((1..45).map { "all-$it" }, vm.state.value.messages.map { it.id })
    }

    @Test
    fun aCategoryLoadsWithItsFilterAndALateAnswerForThePreviousOneIsDropped() {
        // The initial "all" load is delayed, so its answer arrives after the FAILED one that is
        // requested right after.
        slowFilter = "all"
        val vm = newViewModel()
        vm.selectCategory(InboxCategory.FAILED)
        // Waits for the list, the stats and the unread count, since each comes from a separate
        // request.
        vm.until { it.messages.size == 2 && it.stats.failed == 2 && it.unreadCount == 3 }
        // 700 ms is longer than the 500 ms delay, so the late "all" answer has arrived by now and
        // must have been dropped.
        settle(700)

        assertEquals(listOf("failed-1", "failed-2"), vm.state.value.messages.map { it.id })
        assertEquals(2, InboxCategory.FAILED.countIn(vm.state.value.stats))
        assertEquals(45, InboxCategory.ALL.countIn(vm.state.value.stats))
        // Selecting the category already shown must send no further list request.
        vm.selectCategory(InboxCategory.FAILED)
        settle()
        // Compared as a set because the two first requests run on the server's threads in no fixed
        // order.
        assertEquals(setOf("all:1", "failed:1"), requests.toSet())
        assertEquals(2, requests.size)
    }

    @Test
    fun aFailedActionOnAChatRollsItsRowBack() {
        val vm = newViewModel()
        vm.until { it.messages.size == InboxViewModel.PAGE_SIZE }
        failActions = true

        // The row changes at once, before the server answers; index 1 is c-all-2 because page 1
        // holds ids 1..20 in order.
        vm.toggleBookmark("c-all-2")
        assertTrue(vm.state.value.messages[1].bookmarked)
        vm.markRead("c-all-3")
        assertFalse(vm.state.value.messages[2].hasUnread)
        // Both rows return to their earlier values once the 500 answers arrive.
        vm.until { !it.messages[1].bookmarked && it.messages[2].hasUnread }

        assertTrue(requests.containsAll(listOf("PUT /v1/agent/inbox/bookmark/c-all-2", "PUT /v1/agent/inbox/view/c-all-3")))
    }
}
