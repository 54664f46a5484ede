package com.talratra.android.feature.workspace

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.performClick
import com.talratra.android.MainActivity
import com.talratra.android.R
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The workspace jobs, from MainActivity against the stand-in's default workspace. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceTest {
    @get:Rule val app = YaoAppRule(MainActivity::class.java) {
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
    private fun back() = ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }
    private fun back(thenSee: SemanticsMatcher) {
        back()
        ui.await(thenSee)
    }

    private fun openWorkspace() {
        app.logIn()
        ui.onNode(tab("Workspace")).performClick()
        ui.await(hasTestTag("ws_card") and hasText("Local workspace"))
        ui.onNode(hasTestTag("ws_card")).performClick()
        ui.await(entry("docs"))
    }

    private fun open(vararg names: String) = names.forEach {
        ui.await(entry(it))
        ui.onNode(entry(it)).performClick()
    }

    @Test
    fun browsingGoesIntoFoldersAndBackUpToTheList() {
        openWorkspace()
        open("docs")
        ui.await(entry("notes.txt"))
        ui.await(entry("pics"), present = false)
        back(entry("pics"))
        ui.onNode(hasText("Home")).performClick()
        ui.await(hasTestTag("ws_card"))
        back(tab("Board") and isSelected())
    }

    @Test
    fun aWorkspaceNamedInTheInboxOpensByItsId() {
        app.server.addMail("c1", "completed", "Report ready", "Done.")
        app.logIn()
        ui.onNode(tab("Inbox")).performClick()
        ui.await(hasTestTag("inbox_workspace") and hasText("Local workspace"))
        ui.onNode(hasTestTag("inbox_workspace")).performClick()
        ui.await(entry("docs"))
        ui.await(tab("Inbox"), present = false)
        back(hasTestTag("ws_card"))
        back(hasTestTag("inbox_workspace"))
    }

    @Test
    fun eachKindOfFileHasItsPreview() {
        openWorkspace()
        open("docs", "notes.txt")
        ui.await(hasText("hello notes"))
        back(entry("guide.md"))
        open("guide.md")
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
        api.accessToken = "expired"
        open("notes.txt")
        ui.await(hasText("Retry"))
        api.accessToken = token
        ui.onNode(hasText("Retry")).performClick()
        ui.await(hasText("hello notes"))
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()
}
