/*
 * Plain JVM tests of the parsing and formatting functions the chat renderers use, with no Android
 * runtime or server. parseMarkdownBlocks splits text into blocks. parseInlineMarkdown and
 * parseWorkspaceRef handle inline marks and workspace links. chooseOption, AnswerTagFormatter and
 * parseAnswerSubmission form a round trip for answers to question cards. Each assertion compares
 * whole lists, so order and count are checked along with content.
 */
package com.talratra.android.feature.chat.components.renderers

import com.talratra.android.feature.chat.components.MarkdownBlock
import com.talratra.android.feature.chat.components.MarkdownSegment
import com.talratra.android.feature.chat.components.TableAlignment
import com.talratra.android.feature.chat.components.WorkspaceRef
import com.talratra.android.feature.chat.components.parseInlineMarkdown
import com.talratra.android.feature.chat.components.parseMarkdownBlocks
import com.talratra.android.feature.chat.components.parseWorkspaceRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the chat renderers rest on: markdown blocks and segments, answers. */
class RenderRulesTest {

    /**
     * Each sample line probes one rule. Two plain lines join into one paragraph with a space. A
     * heading keeps its bold segment. Eight hashes give level 6 with the two extra hashes kept as
     * text, so "## deep". "3.x" is also expected as a list item. The ":--", ":-:" and "--:"
     * markers become LEFT, CENTER and RIGHT. The empty middle cell in "|| c" stays "".
     */
    @Test fun markdownBlocksInPrecedenceOrder() {
        val md = """
            |intro line
            |still intro
            |## Title **bold**
            |######## deep
            |- one
            |2. two
            |3.x
            |---
            || L | C | R |
            ||:--|:-:|--:|
            || a || c |
            |```kotlin
            |val x = 1
        """.trimMargin()
        assertEquals(
            listOf(
                MarkdownBlock.Paragraph(listOf(MarkdownSegment("intro line still intro"))),
                MarkdownBlock.Heading(2, listOf(MarkdownSegment("Title "), MarkdownSegment("bold", bold = true))),
                MarkdownBlock.Heading(6, listOf(MarkdownSegment("## deep"))),
                MarkdownBlock.ListItem(listOf(MarkdownSegment("one"))),
                MarkdownBlock.ListItem(listOf(MarkdownSegment("two"))),
                MarkdownBlock.ListItem(listOf(MarkdownSegment("3.x"))),
                MarkdownBlock.Divider,
                MarkdownBlock.Table(
                    listOf("L", "C", "R"),
                    listOf(TableAlignment.LEFT, TableAlignment.CENTER, TableAlignment.RIGHT),
                    listOf(listOf("a", "", "c")),
                ),
                // An unclosed fence takes the rest of the text.
                MarkdownBlock.CodeBlock("val x = 1", "kotlin"),
            ),
            parseMarkdownBlocks(md),
        )
        // Whitespace-only input yields one empty paragraph, not an empty list.
        assertEquals(listOf(MarkdownBlock.Paragraph(emptyList())), parseMarkdownBlocks("  \n "))
    }

    @Test fun inlineSegmentsAndWorkspaceRefs() {
        // The asterisk inside the code span is not read as emphasis. The bare workspace address
        // becomes a link whose label is only the path after the workspace id, "dir/f.md".
        assertEquals(
            listOf(
                MarkdownSegment("see "),
                MarkdownSegment("docs", link = "https://x.io"),
                MarkdownSegment(" and "),
                MarkdownSegment("a*b", code = true),
                MarkdownSegment(" or "),
                MarkdownSegment("it", italic = true),
                MarkdownSegment(" at "),
                MarkdownSegment("dir/f.md", link = "workspace://ws1/dir/f.md"),
            ),
            parseInlineMarkdown("see [docs](https://x.io) and `a*b` or *it* at workspace://ws1/dir/f.md"),
        )
        // A workspace address with no path gives an empty path. Any other address gives null.
        assertEquals(WorkspaceRef("ws1", ""), parseWorkspaceRef("workspace://ws1"))
        assertNull(parseWorkspaceRef("https://x.io/a"))
    }

    @Test fun answersAreFormattedAndParsedBack() {
        val size = QuestionItem("Size?", "S", listOf(QuestionOption("Large"), QuestionOption("Small")))
        val extras = QuestionItem(
            "Extras?", "E", listOf(QuestionOption("Ham"), QuestionOption("Egg"), QuestionOption("Jam")), multiSelect = true,
        )
        // Single choice: tapping Small while Large is chosen replaces it.
        assertEquals("Small", chooseOption(size, listOf("Large"), "Small"))
        // Several choices keep the options' order, and a second tap takes one back.
        assertEquals("Ham, Jam", chooseOption(extras, listOf("Jam"), "Ham"))
        assertEquals("Jam", chooseOption(extras, listOf("Ham", "Jam"), "Ham"))

        // AnswerTagFormatter serves as joinToString's transform. Each entry becomes one Answer
        // tag, with the question and value as attributes and the value as body.
        val text = mapOf("Size?" to "Large", "Extras?" to "Ham, Jam").entries
            .joinToString("\n", transform = AnswerTagFormatter)
        assertEquals(
            "<Answer question=\"Size?\" value=\"Large\">Large</Answer>\n" +
                "<Answer question=\"Extras?\" value=\"Ham, Jam\">Ham, Jam</Answer>",
            text,
        )
        // Text around the tags is ignored, and the pairs come back in tag order.
        assertEquals(
            listOf(AnswerPair("Size?", "Large"), AnswerPair("Extras?", "Ham, Jam")),
            parseAnswerSubmission("before $text after"),
        )
        // The label is kept, not the value; a tag with an empty question is not an answer.
        assertEquals(
            listOf(AnswerPair("Q", "shown")),
            parseAnswerSubmission("<Answer question=\"Q\" value=\"v\">shown</Answer><Answer question=\"\" value=\"v\">x</Answer>"),
        )
    }
}
