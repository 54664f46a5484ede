/*
 * Exercises AssistantsListViewModel.startChat against a MockWebServer that answers the discovery
 * request and fails every other call with 500. The ApiClient is connected first and then shared by
 * both repositories and the view model, so every request they send lands in the recorded list. The
 * test waits for the start callback by idling Robolectric's main looper in a bounded loop. It then
 * checks that the chat started with no column and that no board was created.
 */
package com.talratra.android.feature.assistants

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.talratra.android.core.locale.LocaleManager
import com.talratra.android.core.network.ApiClient
import com.talratra.android.core.network.InMemoryCookieStore
import com.talratra.android.data.assistants.Agent
import com.talratra.android.data.assistants.AssistantsRepository
import com.talratra.android.data.kanban.KanbanRepository
import com.talratra.android.data.local.SettingsStore
import com.talratra.android.feature.assistants.list.AssistantsListViewModel
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssistantsListViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** "METHOD path" of each call; every call but the server's discovery fails. */
    private val requests = CopyOnWriteArrayList<String>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                // Discovery gets an openapi base of /v1 and is left out of the list, so connect
                // succeeds and the list holds only the calls made afterwards.
                if (path == "/.well-known/yao") return MockResponse().setBody("""{"openapi":"/v1"}""")
                requests += "${request.method} $path"
                return MockResponse().setResponseCode(500)
            }
        }
        start()
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun aFailedBoardListStartsTheChatWithoutAColumnAndMakesNoBoard() {
        val api = ApiClient(InMemoryCookieStore())
        // The client must know the server before the repositories and view model are built on it.
        runBlocking { api.connect(server.url("/").toString()) }
        val settings = SettingsStore(context, LocaleManager())
        val vm = AssistantsListViewModel(AssistantsRepository(api, settings), api, KanbanRepository(api, settings), settings, context)
        val started = CopyOnWriteArrayList<String?>()
        // The callback's second argument is the column id; it is collected because the callback
        // fires later, from work queued on the main looper.
        vm.startChat(Agent(assistantId = "a1")) { _, columnId -> started += columnId }
        val end = System.currentTimeMillis() + 5_000
        // Queued main-looper work runs only when the looper is idled, so the loop idles it and
        // sleeps until the callback fires, failing after five seconds.
        while (started.isEmpty()) {
            check(System.currentTimeMillis() < end) { "the chat did not start" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Exactly one start, with a null column: the failed board listing did not stop the chat
        // from starting.
        assertEquals(listOf<String?>(null), started)
        // No POST to the boards endpoint shows that no board was created after the listing failed.
        assertEquals(emptyList<String>(), requests.filter { it == "POST /v1/agent/boards" })
    }
}
