/*
 * Pins down the pure helpers behind previews and folder walking; they are called directly, without
 * an Android runtime.
 */
package com.talratra.android.feature.workspace

import com.talratra.android.data.workspace.WorkspaceRepository
import com.talratra.android.feature.workspace.browser.WorkspaceBrowserViewModel.Companion.joinPath
import com.talratra.android.feature.workspace.browser.WorkspaceBrowserViewModel.Companion.parentOf
import com.talratra.android.feature.workspace.preview.isHtmlPath
import com.talratra.android.feature.workspace.preview.isImagePath
import com.talratra.android.feature.workspace.preview.isMarkdownPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules a preview and a walk through folders rest on: a file's kind by its name, and paths. */
class WorkspaceRulesTest {
    @Test
    fun aFileKindComesFromItsLastExtensionInAnyCase() {
        assertTrue(isImagePath("shots/a.PNG") && isImagePath("b.jpeg") && isImagePath("c.webp"))
        // Only the last extension counts, so a.png.txt is not an image; a bare "png" has no
        // extension; and svg is not treated as an image.
        assertFalse(isImagePath("a.png.txt") || isImagePath("png") || isImagePath("icon.svg"))
        assertTrue(isHtmlPath("site/index.HTM") && isHtmlPath("x.html"))
        assertTrue(isMarkdownPath("README.md") && isMarkdownPath("notes.Markdown"))
        assertFalse(isMarkdownPath("md") || isHtmlPath("page.xhtml") || isMarkdownPath(""))
    }

    @Test
    fun pathsJoinWithoutALeadingSlashClimbToTheRootAndEncodeAllButSlashes() {
        assertEquals("docs", joinPath("", "docs"))
        assertEquals("docs/a/b.txt", joinPath("docs/a", "b.txt"))
        assertEquals("docs/a", parentOf("docs/a/b"))
        // A single segment's parent is the root, written as the empty string, and the root has no
        // parent, so the result is null.
        assertEquals("", parentOf("docs"))
        assertNull(parentOf(""))
        // Spaces become %20 rather than +, + and & are encoded too, and / is kept as the
        // separator.
        assertEquals("my%20docs/a%2Bb%26c.txt", WorkspaceRepository.encodePath("my docs/a+b&c.txt"))
        // Non-ASCII names are percent-encoded as their UTF-8 bytes.
        assertEquals("%E6%96%87%E4%BB%B6/x.md", WorkspaceRepository.encodePath("文件/x.md"))
    }
}
