/*
 * Tests WorkspaceBrowserViewModel directly against a mock server whose dispatcher answers the
 * workspace endpoints and logs every requested path with its query. The view model fills its
 * workspace list by itself once created. openWorkspace, openDir, goUp and openWorkspaceById then
 * change its state flow asynchronously, and the until helper polls that flow while idling the main
 * looper.
 */
package com.talratra.android.feature.workspace

import android.os.Looper
import com.talratra.android.core.network.ApiClient
import com.talratra.android.core.network.InMemoryCookieStore
import com.talratra.android.data.workspace.WorkspaceRepository
import com.talratra.android.feature.workspace.browser.WorkspaceBrowserState
import com.talratra.android.feature.workspace.browser.WorkspaceBrowserViewModel
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** How the browser walks folders, against a server the test steers. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceBrowserViewModelTest {
    /**
     * Written from the server's threads and read by the test, so the list must be thread-safe.
     */
    private val requests = CopyOnWriteArrayList<String>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // Each request is logged as path plus query, e.g.
                // /v1/workspace/w1/files?path=docs, or as the bare path when there is no query.
                requests += url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
                // A listing of w1 at path docs returns one file, while any other path, or none,
                // returns four unsorted folders and files; any other endpoint gets 404.
                return when (url.encodedPath) {
                    "/v1/workspace/options" -> json("""{"data":[{"id":"w1","name":"One"}]}""")
                    "/v1/workspace/w2" -> json("""{"id":"w2","name":"Two"}""")
                    "/v1/workspace/w1/files" -> json(
                        if (url.queryParameter("path") == "docs") """[{"name":"x.txt"}]"""
                        else """[{"name":"b.txt"},{"name":"Zed","is_dir":true},{"name":"a.md"},{"name":"docs","is_dir":true}]""",
                    )
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        start()
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @After
    fun stop() = server.shutdown()

    private fun newViewModel(): WorkspaceBrowserViewModel {
        val api = ApiClient(InMemoryCookieStore())
        // connect is a suspend call, so it is run blocking to finish before the view model is
        // built.
        runBlocking { api.connect(server.url("/").toString()) }
        return WorkspaceBrowserViewModel(WorkspaceRepository(api))
    }

    private fun WorkspaceBrowserViewModel.until(done: (WorkspaceBrowserState) -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done(state.value)) {
            // Fails after 5 s with the last state in the message, instead of hanging.
            check(System.currentTimeMillis() < end) { "timed out at ${state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun foldersComeFirstByNameAndGoingUpEndsAtTheWorkspaceList() {
        val vm = newViewModel()
        vm.until { it.workspaces.isNotEmpty() && !it.isLoading }
        vm.openWorkspace(vm.state.value.workspaces.single())
        vm.until { it.entries.size == 4 && !it.isLoading }
        // Folders come first, then files, each group sorted by name ignoring case: docs sorts
        // before Zed even though 'Z' precedes 'd' in plain character order.
        assertEquals(listOf("docs", "Zed", "a.md", "b.txt"), vm.state.value.entries.map { it.name })

        vm.openDir("docs")
        vm.until { it.path == "docs" && it.entries.size == 1 }
        vm.goUp()
        // Going up from docs fetches the root listing again rather than reusing a cached one, as
        // the request log at the end shows.
        vm.until { it.path == "" && it.entries.size == 4 && !it.isLoading }
        vm.goUp()
        // Going up from the root leaves the workspace itself.
        assertNull(vm.state.value.selectedWorkspace)

        vm.openWorkspaceById("w2")
        vm.until { it.selectedWorkspace?.name == "Two" }
        // Exactly three listings of w1 are requested: root, docs, then root again, and the root
        // requests carry no path query.
        assertEquals(listOf("/v1/workspace/w1/files", "/v1/workspace/w1/files?path=docs", "/v1/workspace/w1/files"),
            requests.filter { it.startsWith("/v1/workspace/w1/files") })
    }
}
