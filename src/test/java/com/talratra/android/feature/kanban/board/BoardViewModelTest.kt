/*
 * Tests how BoardViewModel picks a board, keeps errors, orders cards and applies task events,
 * using a MockWebServer that serves a board list, each board's columns and tasks, and an events
 * WebSocket. The dispatcher records each board call as "METHOD path" relative to the agent API and
 * answers the calls listed in failing with 500. newViewModel clears the settings store first, so a
 * board or column saved by an earlier test cannot leak in. The events socket is captured when the
 * app opens it, letting tests push task events to the view model.
 */
package com.talratra.android.feature.kanban.board

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.talratra.android.core.locale.LocaleManager
import com.talratra.android.core.network.ApiClient
import com.talratra.android.core.network.InMemoryCookieStore
import com.talratra.android.data.event.GlobalEventWebSocket
import com.talratra.android.data.kanban.KanbanRepository
import com.talratra.android.data.local.SettingsStore
import com.talratra.android.data.local.settingsDataStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** How the board view model picks a board, keeps errors, orders cards and follows task events. */
@RunWith(RobolectricTestRunner::class)
class BoardViewModelTest {
    /**
     * The same settings store the view model reads, so a test can save a last board or column
     * before loading.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val settings = SettingsStore(context, LocaleManager())

    /** "METHOD path" of each board call. */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * JSON board list served for GET boards; a test can replace it before loading.
     */
    @Volatile private var boards = """[{"board_id":"b1","name":"One"},{"board_id":"b2","name":"Two"}]"""
    /**
     * Calls in the recorded "METHOD path" form that are answered with 500.
     */
    @Volatile private var failing = setOf<String>()
    /**
     * Set on a server thread when the app's socket opens and read by the test thread.
     */
    @Volatile private var events: WebSocket? = null

    /**
     * On b1, column c1 holds t1 at position 2, t2 at 1 and the pinned t3 at 5, and c2 holds t4.
     * The expected order t3, t2, t1 puts the pinned card first despite its highest position.
     */
    private val tasks = mapOf(
        "b1" to """[{"chat_id":"t1","title":"Late","column_id":"c1","position":2,"progress":5},
            {"chat_id":"t2","column_id":"c1","position":1},{"chat_id":"t3","column_id":"c1","position":5,"pinned":true},
            {"chat_id":"t4","column_id":"c2","position":0}]""",
        "b2" to """[{"chat_id":"u1","column_id":"d1"}]""",
    )

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                // Discovery and the events socket return before anything is recorded, so requests
                // holds only board calls.
                if (path == "/.well-known/yao") return MockResponse().setBody("""{"openapi":"/v1"}""")
                if (path == "/v1/events") return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        events = webSocket
                    }
                })
                // For example GET /v1/agent/boards/b1/tasks is recorded as "GET boards/b1/tasks".
                val call = "${request.method} ${path.removePrefix("/v1/agent/")}"
                requests += call
                if (call in failing) return MockResponse().setResponseCode(500)
                // "boards/b1" splits into two parts and gets the board's columns; anything longer
                // is answered with the task list of its second part.
                val parts = call.substringAfter(' ').split('/')
                return when {
                    call == "GET boards" -> MockResponse().setBody("""{"boards":$boards}""")
                    // Column c1 has no position and c2 has position 1.
                    parts.size == 2 -> MockResponse().setBody(
                        """{"board_id":"${parts[1]}","columns":[{"column_id":"c1"},{"column_id":"c2","position":1}]}""",
                    )
                    else -> MockResponse().setBody("""{"tasks":${tasks[parts[1]]}}""")
                }
            }
        }
        start()
    }

    @After
    fun stop() = server.shutdown()

    private fun newViewModel(): BoardViewModel {
        runBlocking { context.settingsDataStore.edit { it.clear() } }
        val api = ApiClient(InMemoryCookieStore())
        runBlocking { api.connect(server.url("/").toString()) }
        // The event socket connects to the same server, which upgrades /v1/events.
        val ws = GlobalEventWebSocket(api).apply { connect(server.url("/").toString()) }
        return BoardViewModel(KanbanRepository(api, settings), ws, settings)
    }

    /** Runs the main looper (where the view model resumes) until [done] holds. */
    private fun BoardViewModel.until(done: (BoardState) -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done(state.value)) {
            check(System.currentTimeMillis() < end) { "timed out at ${state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Loads, waits until loading ends and returns the state reached.
     */
    private fun BoardViewModel.loaded(boardId: String?): BoardState {
        load(boardId)
        until { !it.isLoading }
        return state.value
    }

    @Test
    fun opensTheSavedBoardWhileItIsListedElseTheFirstAndAsksToRestoreItsColumn() {
        val vm = newViewModel()
        // Both the last board and its last column are saved before the first load.
        runBlocking { settings.setLastBoardId("b2"); settings.setLastColumnId("b2", "c2") }
        val saved = vm.loaded(null)
        assertEquals("b2", saved.currentBoardId)
        assertEquals("c2", saved.restoreColumnId)

        requests.clear()
        // Switching to the board already open must send no request; the sleep and idle give one
        // time to appear.
        vm.switchBoard("b2")
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), requests)

        // A saved id that is not in the list falls back to the first board listed.
        runBlocking { settings.setLastBoardId("gone") }
        assertEquals("b1", vm.loaded(null).currentBoardId)
    }

    @Test
    fun noBoardsIsAnEmptyStateAndAFailedListAnError() {
        // An empty list is a normal state: no board and no error.
        boards = "[]"
        val vm = newViewModel()
        val empty = vm.loaded(null)
        assertNull(empty.board)
        assertNull(empty.error)

        failing = setOf("GET boards")
        assertNotNull(vm.loaded(null).error)
    }

    @Test
    fun failedTasksKeepTheBoardWithTheError() {
        // Only the task request fails, so the board is still set, with the error beside it.
        failing = setOf("GET boards/b1/tasks")
        val vm = newViewModel()
        val loaded = vm.loaded(null)
        assertEquals("b1", loaded.board?.boardId)
        assertNotNull(loaded.error)
    }

    @Test
    fun aRefusedMovePutsTheCardBackAndKeepsTheError() {
        failing = setOf("PUT tasks/t1/move")
        val vm = newViewModel()
        vm.loaded(null)
        // The move shows at once; the 500 answer must put the card back in c1 and leave the error
        // set.
        vm.moveTask("t1", "c2")
        vm.until { it.error != null }
        assertEquals("c1", vm.state.value.tasks.first { it.chatId == "t1" }.columnId)
    }

    @Test
    fun cardsGoPinnedFirstThenByPositionAndTaskEventsPatchTheBoardShown() {
        val vm = newViewModel()
        vm.loaded(null)
        assertEquals(listOf("t3", "t2", "t1"), vm.tasksForColumn("c1").map { it.chatId })
        val end = System.currentTimeMillis() + 5_000
        // Waits up to 5 s for the app's socket to open, since events sent before that would reach
        // no one.
        while (events == null) check(System.currentTimeMillis() < end) { "no events socket" }.also { Thread.sleep(10) }
        fun send(type: String, data: String) = events!!.send("""{"type":"$type","data":$data}""")

        // The update carries no title and a non-numeric progress, so title stays "Late" and
        // progress stays 5 while only the summary changes; first() is t1, the first task of b1's
        // list.
        send("task.updated", """{"chat_id":"t1","summary":"Half done","progress":"abc"}""")
        vm.until { it.tasks.first().summary == "Half done" }
        assertEquals("Late", vm.state.value.tasks.first().title)
        assertEquals(5, vm.state.value.tasks.first().progress)
        // A move changes only the column; position 2 is kept.
        send("task.moved", """{"chat_id":"t1","column_id":"c2"}""")
        vm.until { it.tasks.first().columnId == "c2" }
        assertEquals(2, vm.state.value.tasks.first().position)
        send("task.deleted", """{"chat_id":"t2"}""")
        vm.until { it.tasks.none { t -> t.chatId == "t2" } }

        vm.switchBoard("b2")
        vm.until { it.currentBoardId == "b2" && !it.isLoading }
        requests.clear()
        // After switching to b2, an archive event for one of its tasks makes the view model fetch
        // b2's tasks again, and nothing else.
        send("task.archived", """{"chat_id":"u1"}""")
        vm.until { requests.isNotEmpty() }
        assertEquals(listOf("GET boards/b2/tasks"), requests)
    }
}
