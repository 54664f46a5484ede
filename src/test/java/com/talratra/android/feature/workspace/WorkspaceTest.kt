/*
 * Runs the workspace screens in the full app. Each test logs in to the stub server, whose default
 * workspace is seeded with five files before launch, then browses folders, opens each kind of
 * preview, retries a failed preview, or downloads a file into MediaStore. Navigation is checked by
 * pressing back through the activity's back dispatcher and waiting for the screen that should
 * follow.
 */
package com.talratra.android.feature.workspace

import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.talratra.android.MainActivity
import com.talratra.android.R
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The workspace jobs, from MainActivity against the stand-in's default workspace. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that the login button needs no scroll: performScrollTo's scroll would wait on the test dispatcher.
@Config(qualifiers = "h1000dp")
class WorkspaceTest {
    // Effects resume on the test thread, as on the main thread in the app: the download's toast needs it.
    @get:Rule val app = YaoAppRule(MainActivity::class.java, StandardTestDispatcher()) {
        // The files are put in place before the activity starts, so the first root listing already
        // holds docs, pics, site and blob.dat.
        val ws = server.defaultWorkspaceId()
        mapOf(
            "docs/notes.txt" to "hello notes".toByteArray(),
            "docs/guide.md" to "# Guide heading\n\nSome *text*.".toByteArray(),
            "pics/dot.png" to png(),
            "site/index.html" to "<h1>Hi</h1>".toByteArray(),
            "blob.dat" to byteArrayOf(0x50, 0, 0x4b, 0),
        ).forEach { (path, bytes) -> server.putWorkspaceFile(ws, path, bytes) }
    }
    private val ui get() = app.compose
    private fun tab(label: String) = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasText(label)
    private fun entry(name: String) = hasTestTag("ws_entry") and hasText(name)
    /**
     * The back press goes through the dispatcher on the UI thread, as a system back would.
     */
    private fun back() = ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }
    private fun back(thenSee: SemanticsMatcher) {
        back()
        ui.await(thenSee)
    }

    private fun openWorkspace() {
        app.logIn()
        ui.onNode(tab("Workspace")).performClick()
        // The workspace list must show the default workspace's card before it can be opened.
        ui.await(hasTestTag("ws_card") and hasText("Local workspace"))
        ui.onNode(hasTestTag("ws_card")).performClick()
        ui.await(entry("docs"))
    }

    /**
     * Each name is awaited before it is clicked, so a sequence such as docs then notes.txt waits
     * for each listing to load.
     */
    private fun open(vararg names: String) = names.forEach {
        ui.await(entry(it))
        ui.onNode(entry(it)).performClick()
    }

    @Test
    fun browsingGoesIntoFoldersAndBackUpToTheList() {
        openWorkspace()
        open("docs")
        ui.await(entry("notes.txt"))
        // pics exists only at the root, so its absence shows the listing really changed folder.
        ui.await(entry("pics"), present = false)
        back(entry("pics"))
        // Home leaves the file listing for the workspace list; one more back then lands on the
        // Board tab, selected.
        ui.onNode(hasText("Home")).performClick()
        ui.await(hasTestTag("ws_card"))
        back(tab("Board") and isSelected())
    }

    @Test
    fun aWorkspaceNamedInTheInboxOpensByItsId() {
        // The inbox shows this completed mail with a link to the default workspace.
        app.server.addMail("c1", "completed", "Report ready", "Done.")
        app.logIn()
        ui.onNode(tab("Inbox")).performClick()
        ui.await(hasTestTag("inbox_workspace") and hasText("Local workspace"))
        ui.onNode(hasTestTag("inbox_workspace")).performClick()
        ui.await(entry("docs"))
        // The opened workspace hides the tab bar; back returns first to the workspace list, then
        // to the inbox mail.
        ui.await(tab("Inbox"), present = false)
        back(hasTestTag("ws_card"))
        back(hasTestTag("inbox_workspace"))
    }

    @Test
    fun eachKindOfFileHasItsPreview() {
        openWorkspace()
        open("docs", "notes.txt")
        ui.await(hasText("hello notes"))
        // Each back from a preview returns to its folder listing, and one more back from a folder
        // returns to the root.
        back(entry("guide.md"))
        open("guide.md")
        // The heading text appears without its # inside the markdown view, so the markdown is
        // rendered rather than shown raw.
        ui.await(hasText("Guide heading") and hasAnyAncestor(hasTestTag("ws_md_view")))
        back(entry("guide.md"))
        back(entry("pics"))
        open("pics", "dot.png")
        ui.await(hasTestTag("img_preview"))
        back(entry("dot.png"))
        back(entry("site"))
        open("site", "index.html")
        ui.await(hasTestTag("ws_html_view"))
        back(entry("index.html"))
        back(entry("blob.dat"))
        open("blob.dat")
        ui.await(hasText(ui.activity.getString(R.string.workspace_binary_preview_unavailable)))
    }

    @Test
    fun aFailedPreviewLoadsOnRetry() {
        openWorkspace()
        open("docs")
        ui.await(entry("notes.txt"))
        val api = ui.activity.apiClient
        val token = api.accessToken
        // With the access token swapped, the preview request fails and Retry shows; restoring the
        // original token lets Retry load the text.
        api.accessToken = "expired"
        open("notes.txt")
        ui.await(hasText("Retry"))
        api.accessToken = token
        ui.onNode(hasText("Retry")).performClick()
        ui.await(hasText("hello notes"))
    }

    @Test
    fun downloadSavesTheFileToDownloadsUnderItsNameAndSaysSo() {
        openWorkspace()
        open("docs", "notes.txt")
        ui.await(hasText("hello notes"))
        ui.onNodeWithTag("ws_download_btn").performClick()
        // The toast uses a custom layout, so it is found by its text view id.
        ui.waitUntil(10_000) { ShadowToast.showedCustomToast("Downloaded", R.id.toast_text) }
        // Exactly one row was inserted, into the Downloads collection, named after the file and
        // placed in the Downloads directory.
        val saved = shadowOf(ui.activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("notes.txt", saved.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals(Environment.DIRECTORY_DOWNLOADS, saved.contentValues.getAsString(MediaStore.Downloads.RELATIVE_PATH))
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        // A 4×4 RGB image encoded as PNG with the JVM's ImageIO, enough for the image preview to
        // show.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()
}
