package com.talratra.android.feature.workspace

import android.content.Context
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.talratra.android.core.network.ApiClient
import com.talratra.android.core.network.InMemoryCookieStore
import com.talratra.android.core.util.downloadWorkspaceFile
import com.talratra.android.data.workspace.DirEntry
import com.talratra.android.data.workspace.WorkspaceRepository
import com.talratra.android.feature.workspace.browser.WorkspaceBrowserState
import com.talratra.android.feature.workspace.browser.WorkspaceBrowserViewModel
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * How the browser walks folders and how each kind of preview ends, against a server the test steers,
 * and where a download lands.
 */
@RunWith(RobolectricTestRunner::class)
class WorkspaceBrowserViewModelTest {
    private val requests = CopyOnWriteArrayList<String>()
    @Volatile private var missingServed = false

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                requests += url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
                return when (url.encodedPath) {
                    "/v1/workspace/options" -> json("""{"data":[{"id":"w1","name":"One"}]}""")
                    "/v1/workspace/w2" -> json("""{"id":"w2","name":"Two"}""")
                    "/v1/workspace/w1/files" -> json(
                        if (url.queryParameter("path") == "docs") """[{"name":"x.txt"}]"""
                        else """[{"name":"b.txt"},{"name":"Zed","is_dir":true},{"name":"a.md"},{"name":"docs","is_dir":true}]""",
                    )
                    "/v1/workspace/w1/files/docs/x.txt" -> MockResponse().setBody("hello")
                    "/v1/workspace/w1/files/pic.png" -> MockResponse().setBody(Buffer().write(byteArrayOf(1, 2, 3)))
                    "/v1/workspace/w1/files/missing.txt" ->
                        if (missingServed) MockResponse().setBody("found") else MockResponse().setResponseCode(404)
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
        runBlocking { api.connect(server.url("/").toString()) }
        return WorkspaceBrowserViewModel(WorkspaceRepository(api))
    }

    private fun WorkspaceBrowserViewModel.until(done: (WorkspaceBrowserState) -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done(state.value)) {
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
        assertEquals(listOf("docs", "Zed", "a.md", "b.txt"), vm.state.value.entries.map { it.name })

        vm.openDir("docs")
        vm.until { it.path == "docs" && it.entries.size == 1 }
        vm.goUp()
        vm.until { it.path == "" && it.entries.size == 4 && !it.isLoading }
        vm.goUp()
        assertNull(vm.state.value.selectedWorkspace)

        vm.openWorkspaceById("w2")
        vm.until { it.selectedWorkspace?.name == "Two" }
        assertEquals(listOf("/v1/workspace/w1/files", "/v1/workspace/w1/files?path=docs", "/v1/workspace/w1/files"),
            requests.filter { it.startsWith("/v1/workspace/w1/files") })
    }

    @Test
    fun eachPreviewKindEndsLoadedAndAFailedOneLoadsAgainOnRetry() {
        val vm = newViewModel()
        vm.until { it.workspaces.isNotEmpty() }
        vm.openWorkspace(vm.state.value.workspaces.single())
        vm.until { it.entries.isNotEmpty() }

        vm.openDir("docs")
        vm.until { it.path == "docs" }
        vm.openFile(DirEntry("x.txt"))
        vm.until { !it.previewState.isLoading }
        assertEquals("hello", vm.state.value.previewState.content)
        vm.goUp()
        vm.until { it.preview == null }
        vm.goUp()
        vm.until { it.path == "" && !it.isLoading }

        vm.openFile(DirEntry("pic.png"))
        vm.until { !it.previewState.isLoading }
        assertArrayEquals(byteArrayOf(1, 2, 3), vm.state.value.previewState.imageBytes)

        vm.openFile(DirEntry("site page.html"))
        vm.until { !it.previewState.isLoading }
        assertEquals(server.url("/v1/workspace/w1/preview/site%20page.html").toString(), vm.state.value.previewState.htmlUrl)

        vm.openFile(DirEntry("missing.txt"))
        vm.until { !it.previewState.isLoading }
        assertEquals("Failed to load file: 404", vm.state.value.previewState.error)
        missingServed = true
        vm.retryPreview()
        vm.until { it.previewState.content == "found" && !it.previewState.isLoading }
        assertNull(vm.state.value.previewState.error)
    }

    @Test
    fun aDownloadLandsInTheDownloadsFolderUnderItsName() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertTrue(runBlocking { downloadWorkspaceFile(context, "hello".toByteArray(), "notes.txt") })
        val saved = shadowOf(context.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("notes.txt", saved.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals(Environment.DIRECTORY_DOWNLOADS, saved.contentValues.getAsString(MediaStore.Downloads.RELATIVE_PATH))
    }
}
