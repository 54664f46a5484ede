package com.talratra.android.feature.chat.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Divider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.theme.ChatboxDark
import com.talratra.android.core.theme.ChatboxLight

/**
 * Keyword words from several languages, matched whole and case-sensitively against tokens in
 * highlightCode; setOf collapses the repeated entries, so listing a word twice has no effect.
 */
private val CODE_KEYWORDS = setOf(
    "fun", "val", "var", "if", "else", "when", "for", "while", "do",
    "return", "class", "object", "interface", "data", "sealed", "enum",
    "import", "package", "override", "open", "private", "protected",
    "internal", "public", "abstract", "lateinit", "init", "constructor",
    "this", "super", "true", "false", "null", "in", "is", "as",
    "try", "catch", "finally", "throw", "break", "continue",
    "new", "void", "extends", "static", "instanceof", "switch", "case",
    "default", "final", "synchronized", "native", "transient", "volatile",
    "strictfp", "function", "const", "let", "async", "await", "yield",
    "of", "typeof", "undefined", "NaN", "Infinity", "delete",
    "export", "import", "from", "type", "interface", "declare", "namespace",
    "module", "readonly", "get", "set",
    "def", "lambda", "nonlocal", "global", "pass", "raise", "with",
    "assert", "not", "and", "or", "elif", "None", "True", "False",
    "print",
    "fn", "use", "mod", "pub", "crate", "macro", "dyn", "loop",
    "mut", "ref", "trait", "where", "extern", "impl", "struct", "match",
    "func", "defer", "select", "chan", "goto", "range", "nil", "var",
    "package", "int", "long", "float", "double", "char", "bool",
    "size_t", "typedef", "struct", "union", "constexpr", "namespace",
    "template", "typename", "virtual", "friend", "operator", "enum",
    "short", "unsigned", "signed", "register",
    "goto", "if", "then", "fi", "esac", "do", "done", "else", "elif",
    "for", "while", "until", "case", "function", "select", "in", "local",
    "export", "exit", "return",
)

/**
 * Single scan pattern for highlightCode. Alternatives are tried left to right at each position, so
 * comments and strings are taken first and a keyword or number inside them stays part of the
 * comment or string token.
 */
private val CODE_TOKEN_PATTERN = Regex(
    buildString {
        append("//[^\\n]*|#[^\\n]*|--[^\\n]*|/\\*[\\s\\S]*?\\*/|<!--[\\s\\S]*?-->|")
        // Triple-quoted strings may span lines and are listed before single-quoted ones, so three
        // opening quotes are not read as an empty string followed by a quote.
        append("\"\"\"[\\s\\S]*?\"\"\"|'''[\\s\\S]*?'''|")
        // Ordinary double-quoted, single-quoted and backtick strings stop at a line break.
        append("\"[^\"\\n]*\"|'[^'\\n]*'|`[^`\\n]*`|")
        // Hex literals come before decimal ones, so 0x1F is one token rather than 0 followed by
        // the word x1F.
        append("0[xX][0-9a-fA-F]+|\\b\\d+(?:\\.\\d+)?\\b|")
        // Identifiers and keywords; anything the pattern skips, such as operators, punctuation and
        // whitespace, is copied uncolored.
        append("\\b[A-Za-z_]\\w*\\b")
    }
)

/**
 * These four patterns classify a token already cut out by CODE_TOKEN_PATTERN; matches() needs the
 * whole token to fit, and DOT_MATCHES_ALL lets multi-line block comments and strings pass.
 */
private val CODE_COMMENT_RE = Regex("//.*|#.*|--.*|/\\*.*|<!--.*", RegexOption.DOT_MATCHES_ALL)
private val CODE_STRING_RE = Regex("\"\"\".*\"\"\"|'''.*'''|\"[^\"]*\"|'[^']*'|`[^`]*`", RegexOption.DOT_MATCHES_ALL)
private val CODE_NUMBER_RE = Regex("0[xX][0-9a-fA-F]+|\\d+(?:\\.\\d+)?")
private val CODE_WORD_RE = Regex("\\b[A-Za-z_]\\w*\\b")

/** Keywords that precede a declared identifier (type/function). The name after them
 *  is colored as a title. */
private val CODE_DECLARATION_KEYWORDS = setOf(
    "class", "interface", "struct", "impl", "type", "enum", "trait", "object",
    "def", "fun", "func", "function", "fn",
)

/**
 * True when the first non-whitespace character at or after from is '(', so in 'foo (x)' the
 * identifier foo counts as a function name. Reaching the end of code returns false.
 */
private fun isFunctionName(code: String, from: Int): Boolean {
    var i = from
    while (i < code.length && code[i].isWhitespace()) i++
    return i < code.length && code[i] == '('
}

/** An identifier is a declaration title when the preceding word is a declaration
 *  keyword (class/interface/def/fun …). */
private fun isDeclarationTitle(code: String, tokenStart: Int): Boolean {
    // Walks left past whitespace, then past letters, digits and underscores, to take the whole
    // previous word: for 'class  Foo' the scan stops just before 'class' and the word is 'class'.
    var i = tokenStart - 1
    while (i >= 0 && code[i].isWhitespace()) i--
    if (i < 0) return false
    // If the character before the identifier is punctuation, such as '.' in 'a.b', this loop does
    // not move and the word is empty, which is not a keyword.
    while (i >= 0 && (code[i].isLetterOrDigit() || code[i] == '_')) i--
    val word = code.substring(i + 1, tokenStart).trim()
    return word in CODE_DECLARATION_KEYWORDS
}

/**
 * Returns code as an AnnotatedString with colored spans; the default colors are the light theme,
 * and CodeBlockView passes theme-specific ones.
 */
fun highlightCode(
    code: String,
    commentColor: Color = CuiLight.textGrey,
    stringColor: Color = CuiLight.success,
    numberColor: Color = CuiLight.warning,
    keywordColor: Color = CuiLight.danger,
    titleColor: Color = CuiLight.primary,
): AnnotatedString = buildAnnotatedString {
    // lastEnd is the index just past the previous token; text between tokens is appended unstyled,
    // so the output keeps every character of code in order.
    var lastEnd = 0
    CODE_TOKEN_PATTERN.findAll(code).forEach { match ->
        if (match.range.first > lastEnd) {
            append(code.substring(lastEnd, match.range.first))
        }
        val text = match.value
        // First matching rule wins: a keyword keeps keywordColor even when '(' follows it, and
        // only non-keyword words can become titles. For 'fun main() {', 'fun' gets keywordColor,
        // 'main' gets titleColor because '(' follows it, and '() {' stays plain.
        val color = when {
            text.matches(CODE_COMMENT_RE) -> commentColor
            text.matches(CODE_STRING_RE) -> stringColor
            text.matches(CODE_NUMBER_RE) -> numberColor
            text in CODE_KEYWORDS -> keywordColor
            text.matches(CODE_WORD_RE) &&
                (isFunctionName(code, match.range.last + 1) || isDeclarationTitle(code, match.range.first)) -> titleColor
            else -> null
        }
        if (color != null) {
            withStyle(SpanStyle(color = color)) { append(text) }
        } else {
            append(text)
        }
        lastEnd = match.range.last + 1
    }
    // Appends whatever follows the last token, such as a trailing brace or newline.
    if (lastEnd < code.length) {
        append(code.substring(lastEnd))
    }
}

/**
 * One block of parsed markdown, in the order parseMarkdownBlocks found it.
 */
sealed class MarkdownBlock {
    /**
     * language is the text after the opening fence, or null when the fence has none; code holds
     * the inner lines joined by newlines, without the fences.
     */
    data class CodeBlock(val code: String, val language: String?) : MarkdownBlock()
    data class Paragraph(val segments: List<MarkdownSegment>) : MarkdownBlock()
    /**
     * level is always 1 to 6 as produced by parseMarkdownBlocks.
     */
    data class Heading(val level: Int, val segments: List<MarkdownSegment>) : MarkdownBlock()
    /**
     * Both '- ' bullets and numbered items use this type; the number itself is not kept.
     */
    data class ListItem(val segments: List<MarkdownSegment>) : MarkdownBlock()
    /**
     * Cell texts stay raw markdown and are parsed inline when TableView draws them; the parser
     * does not make rows match the header's cell count.
     */
    data class Table(
        val headers: List<String>,
        val alignments: List<TableAlignment>,
        val rows: List<List<String>>,
    ) : MarkdownBlock()
    object Divider : MarkdownBlock()
}

/**
 * Colors for one theme; a data class so that remember can be keyed on it.
 */
data class MarkdownColors(
    val codeBlockBackground: Color,
    val codeBlockBorder: Color,
    val codeHeaderBackground: Color,
    val codeBlockText: Color,
    val inlineCodeBackground: Color,
    val inlineCodeForeground: Color,
    val linkColor: Color,
    val comment: Color,
    val string: Color,
    val number: Color,
    val keyword: Color,
    val title: Color,
    val headingGrey: Color,
    val headingBorder: Color,
)

/**
 * Chooses the palette from the current MaterialTheme background rather than from a separate
 * dark-mode flag, so any theme with a dark background gets the dark colors.
 */
@Composable
private fun markdownColors(): MarkdownColors {
    /**
     * Luminance below one half counts as dark: a black background (0.0) is dark, a white one (1.0)
     * is light.
     */
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    return if (isDark) {
        // Arguments are positional and follow the MarkdownColors field order, so title reuses
        // primary and headingGrey reuses textGrey; the last one, white or black at 3% alpha, is
        // the heading underline.
        MarkdownColors(
            ChatboxDark.bgCard,
            ChatboxDark.borderCard,
            CuiDark.bgNav,
            CuiDark.text,
            ChatboxDark.bgField,
            CuiDark.text,
            CuiDark.primary,
            CuiDark.textGrey,
            CuiDark.success,
            CuiDark.warning,
            CuiDark.danger,
            CuiDark.primary,
            CuiDark.textGrey,
            Color.White.copy(alpha = 0.03f),
        )
    } else {
        MarkdownColors(
            ChatboxLight.bgCard,
            ChatboxLight.borderCard,
            CuiLight.bgNav,
            CuiLight.text,
            ChatboxLight.bgField,
            CuiLight.text,
            CuiLight.primary,
            CuiLight.textGrey,
            CuiLight.success,
            CuiLight.warning,
            CuiLight.danger,
            CuiLight.primary,
            CuiLight.textGrey,
            Color.Black.copy(alpha = 0.03f),
        )
    }
}

/**
 * Renders text as a vertical stack of markdown blocks. onWorkspaceClick reaches paragraphs,
 * headings and list items only; table cells and code blocks draw plain Text without link handling.
 */
@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    onWorkspaceClick: ((WorkspaceRef) -> Unit)? = null,
) {
    // Parsing is remembered per text, so recompositions with the same message skip the
    // line-by-line parse, and a new string is parsed from scratch.
    val blocks = remember(text) { parseMarkdownBlocks(text) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        blocks.forEach { block ->
            when (block) {
                is MarkdownBlock.CodeBlock -> CodeBlockView(block)
                is MarkdownBlock.Paragraph -> ParagraphView(block, onWorkspaceClick)
                is MarkdownBlock.Heading -> HeadingView(block, onWorkspaceClick)
                is MarkdownBlock.ListItem -> ListItemView(block, onWorkspaceClick)
                is MarkdownBlock.Table -> TableView(block)
                is MarkdownBlock.Divider -> Divider(
                    modifier = Modifier.padding(vertical = CuiTokens.Space.s2),
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
            }
        }
    }
}

/**
 * Draws one paragraph with vertical padding; the annotated string is cached on both the segments
 * and the palette, so a theme switch recolors inline code and links.
 */
@Composable
private fun ParagraphView(
    block: MarkdownBlock.Paragraph,
    onWorkspaceClick: ((WorkspaceRef) -> Unit)? = null,
) {
    val mc = markdownColors()
    val annotated = remember(block.segments, mc) {
        buildAnnotatedFromSegments(block.segments, mc.inlineCodeBackground, mc.inlineCodeForeground, mc.linkColor)
    }
    LinkableText(
        annotated = annotated,
        modifier = Modifier.padding(vertical = CuiTokens.Space.s1),
        style = MaterialTheme.typography.bodyMedium,
        onWorkspaceClick = onWorkspaceClick,
    )
}

/**
 * Sizes the heading by level, greys out level 6, and draws a thin rule under levels 1 and 2.
 */
@Composable
private fun HeadingView(
    block: MarkdownBlock.Heading,
    onWorkspaceClick: ((WorkspaceRef) -> Unit)? = null,
) {
    val mc = markdownColors()
    val annotated = remember(block.segments, mc) {
        buildAnnotatedFromSegments(block.segments, mc.inlineCodeBackground, mc.inlineCodeForeground, mc.linkColor)
    }
    // The else branch covers level 6, the only other value the parser produces after clamping.
    val headingSize: TextUnit = when (block.level) {
        1 -> CuiTokens.Type.h1
        2 -> CuiTokens.Type.h2
        3 -> CuiTokens.Type.h3
        4 -> CuiTokens.Type.h4
        5 -> CuiTokens.Type.h5
        else -> CuiTokens.Type.h6
    }

    Column(
        modifier = Modifier.padding(top = CuiTokens.Space.s3, bottom = CuiTokens.Space.s2),
    ) {
        LinkableText(
            annotated = annotated,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = if (block.level >= 6) mc.headingGrey else Color.Unspecified,
                fontSize = headingSize,
                fontWeight = FontWeight.SemiBold,
            ),
            onWorkspaceClick = onWorkspaceClick,
        )
        // Only levels 1 and 2 get the rule beneath them.
        if (block.level <= 2) {
            Divider(
                modifier = Modifier.padding(top = CuiTokens.Space.s2),
                thickness = CuiTokens.Line.regular,
                color = mc.headingBorder,
            )
        }
    }
}

/**
 * Draws a list item as a bullet beside its text; numbered items also get '•', since the parser
 * drops their numbers.
 */
@Composable
private fun ListItemView(
    block: MarkdownBlock.ListItem,
    onWorkspaceClick: ((WorkspaceRef) -> Unit)? = null,
) {
    val mc = markdownColors()
    val annotated = remember(block.segments, mc) {
        buildAnnotatedFromSegments(block.segments, mc.inlineCodeBackground, mc.inlineCodeForeground, mc.linkColor)
    }
    Row(
        modifier = Modifier.padding(start = CuiTokens.Space.s2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = "•",
            modifier = Modifier.padding(end = CuiTokens.Space.s2),
            style = MaterialTheme.typography.bodyMedium,
        )
        LinkableText(
            annotated = annotated,
            style = MaterialTheme.typography.bodyMedium,
            onWorkspaceClick = onWorkspaceClick,
        )
    }
}

/**
 * Shows a framed code block with a header row holding the language name and a copy control, then
 * the highlighted code in monospace.
 */
@Composable
private fun CodeBlockView(block: MarkdownBlock.CodeBlock) {
    val clipboardManager = LocalClipboardManager.current
    // showCopied switches the header label between 'Copy' and 'Copied!'; it is held in composition
    // state for this block.
    val showCopied = remember { mutableStateOf(false) }
    val mc = markdownColors()
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = CuiTokens.Space.s2),
        shape = RoundedCornerShape(CuiTokens.Radius.sm),
        color = mc.codeBlockBackground,
        border = BorderStroke(CuiTokens.Line.regular, mc.codeBlockBorder),
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(CuiTokens.Size.codeHeader)
                    .background(mc.codeHeaderBackground)
                    .padding(horizontal = CuiTokens.Space.s3),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Falls back to 'CODE' when the fence named no language; the label is always shown
                // in upper case.
                Text(
                    text = (block.language ?: "code").uppercase(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = CuiTokens.Type.meta,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                Text(
                    text = if (showCopied.value) "Copied!" else "Copy",
                    modifier = Modifier.clickable(onClick = codeCopyAction(clipboardManager, block, showCopied)),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Keyed on the flag, the effect runs on first composition and starts again each
                // time showCopied changes, so resetCopiedState is called after every change,
                // including the one back to false.
                LaunchedEffect(showCopied.value) { resetCopiedState(showCopied) }
            }
            Divider(thickness = CuiTokens.Line.regular, color = mc.codeBlockBorder)
            // Token colors come from the current palette, while text no rule colors takes
            // mc.inlineCodeForeground.
            Text(
                text = highlightCode(
                    block.code,
                    commentColor = mc.comment,
                    stringColor = mc.string,
                    numberColor = mc.number,
                    keywordColor = mc.keyword,
                    titleColor = mc.title,
                ),
                modifier = Modifier.padding(horizontal = CuiTokens.Space.s3, vertical = CuiTokens.Space.s3),
                color = mc.inlineCodeForeground,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontFamily = FontFamily.Monospace,
                    fontSize = CuiTokens.Type.h6,
                    lineHeight = CuiTokens.Type.leadingMd,
                ),
            )
        }
    }
}

/**
 * Draws a bordered table: a shaded header row, then body rows with a hairline between them and
 * alternating backgrounds.
 */
@Composable
private fun TableView(block: MarkdownBlock.Table) {
    val tableBorder = MaterialTheme.colorScheme.outlineVariant
    val mc = markdownColors()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = CuiTokens.Space.s2)
            .border(CuiTokens.Line.regular, tableBorder, RoundedCornerShape(CuiTokens.Radius.xs1)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Header cells are parsed inline and drawn bold but ignore column alignment; every
            // cell takes weight 1f, so each row splits its width evenly among its own cells.
            block.headers.forEach { cell ->
                Text(
                    text = buildAnnotatedFromSegments(parseInlineMarkdown(cell), mc.inlineCodeBackground, mc.inlineCodeForeground, mc.linkColor),
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = CuiTokens.Space.s2, vertical = CuiTokens.Space.s2),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // Dividers go only between rows, never above the first; even-indexed rows (0, 2, …) get
        // the tinted background, odd ones the plain surface.
        block.rows.forEachIndexed { rowIdx, row ->
            if (rowIdx > 0) {
                Divider(
                    modifier = Modifier.padding(horizontal = CuiTokens.Space.s2),
                    thickness = CuiTokens.Line.hairline,
                    color = tableBorder.copy(alpha = 0.3f),
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (rowIdx % 2 == 0) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.15f)
                        else MaterialTheme.colorScheme.surface,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // A column with no alignment entry, such as a fourth cell when the separator had
                // three columns, is left-aligned.
                row.forEachIndexed { colIdx, cell ->
                    val align = block.alignments.getOrElse(colIdx) { TableAlignment.LEFT }
                    Text(
                        text = buildAnnotatedFromSegments(parseInlineMarkdown(cell), mc.inlineCodeBackground, mc.inlineCodeForeground, mc.linkColor),
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = CuiTokens.Space.s2, vertical = CuiTokens.Space.s1),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = when (align) {
                            TableAlignment.LEFT -> TextAlign.Left
                            TableAlignment.CENTER -> TextAlign.Center
                            TableAlignment.RIGHT -> TextAlign.Right
                        },
                    )
                }
            }
        }
    }
}

/**
 * Scans the lines in one pass with index i; each branch consumes its own lines and continues, and
 * the order of checks decides what a line becomes: fence, heading, divider, list item, blank,
 * table, then paragraph. Blank input gives a single empty paragraph.
 */
internal fun parseMarkdownBlocks(content: String): List<MarkdownBlock> {
    if (content.isBlank()) return listOf(MarkdownBlock.Paragraph(emptyList()))

    val blocks = mutableListOf<MarkdownBlock>()
    val lines = content.split("\n")
    var i = 0

    while (i < lines.size) {
        val line = lines[i]

        // A fence opens a code block; lines up to the next line starting with ``` are kept
        // verbatim, and without a closing fence the block runs to the end of content.
        if (line.trimStart().startsWith("```")) {
            // '```kotlin' gives language 'kotlin'; a bare fence gives null.
            val language = line.trimStart().removePrefix("```").trim().ifEmpty { null }
            val codeLines = mutableListOf<String>()
            i++
            while (i < lines.size && !lines[i].trimStart().startsWith("```")) {
                codeLines.add(lines[i])
                i++
            }
            // Steps past the closing fence; at end of input this only moves i beyond lines.size,
            // which ends the outer loop.
            i++
            blocks.add(MarkdownBlock.CodeBlock(codeLines.joinToString("\n"), language))
            continue
        }

        // Any line starting with '#' is a heading, even without a space after the marks, so '#tag'
        // becomes a level-1 heading with text 'tag'.
        if (line.trimStart().startsWith("#")) {
            // Level is the count of leading '#' clamped to 1..6, so '### Setup' gives level 3 and
            // text 'Setup'.
            val level = line.trimStart().takeWhile { it == '#' }.length.coerceIn(1, 6)
            val text = line.trimStart().drop(level).trim()
            val segments = parseInlineMarkdown(text)
            blocks.add(MarkdownBlock.Heading(level, segments))
            i++
            continue
        }

        // Three or more of '-', '*' or '_' with nothing else on the line, such as '---' or '***',
        // becomes a divider.
        if (line.trimStart().matches(Regex("^[-*_]{3,}$"))) {
            blocks.add(MarkdownBlock.Divider)
            i++
            continue
        }

        // A list item starts with '- ' or with digits and a dot; the marker is removed only when
        // whitespace follows it, so '2. Buy milk' yields 'Buy milk'.
        if (line.trimStart().startsWith("- ") || Regex("^\\d+\\.").find(line.trimStart()) != null) {
            val text = line.trimStart()
                .replaceFirst(Regex("^(\\d+\\.\\s|-\\s)"), "")
            blocks.add(MarkdownBlock.ListItem(parseInlineMarkdown(text)))
            i++
            continue
        }

        // Blank lines only separate blocks and produce nothing.
        if (line.isBlank()) {
            i++
            continue
        }

        // A table needs a line containing '|' followed by a separator line; since earlier branches
        // run first, a '|' line that starts with '#' or '- ' is never taken as a table header.
        if (line.trimStart().contains("|") && i + 1 < lines.size && isTableSeparator(lines[i + 1])) {
            val headers = parseTableRow(line)
            val alignments = parseTableAlignments(lines[i + 1])
            val tableRows = mutableListOf<List<String>>()
            // Skips the header and separator; body rows continue while lines contain '|', and the
            // first line without one ends the table.
            i += 2
            while (i < lines.size && lines[i].trimStart().contains("|")) {
                tableRows.add(parseTableRow(lines[i]))
                i++
            }
            blocks.add(MarkdownBlock.Table(headers, alignments, tableRows))
            continue
        }

        // Collects consecutive lines until a blank line or the start of another block, using the
        // same tests as the branches above; the current line passed all of them, so at least one
        // line is taken and i always advances.
        val paragraphLines = mutableListOf<String>()
        while (i < lines.size && lines[i].isNotBlank() &&
               !lines[i].trimStart().startsWith("```") &&
               !lines[i].trimStart().startsWith("#") &&
               !lines[i].trimStart().startsWith("- ") &&
               Regex("^\\d+\\.").find(lines[i].trimStart()) == null) {
            if (lines[i].trimStart().matches(Regex("^[-*_]{3,}$"))) break
            if (lines[i].trimStart().contains("|") && i + 1 < lines.size &&
                isTableSeparator(lines[i + 1])) break
            paragraphLines.add(lines[i])
            i++
        }
        // Lines are joined with spaces, so a line break inside a paragraph renders as a space.
        val paraText = paragraphLines.joinToString(" ")
        blocks.add(MarkdownBlock.Paragraph(parseInlineMarkdown(paraText)))
    }

    // Guarantees callers at least one block.
    return if (blocks.isEmpty()) listOf(MarkdownBlock.Paragraph(emptyList())) else blocks
}

/**
 * A separator row contains at least one '|' and one '-' and nothing but '|', '-', ':' and spaces:
 * '|:--|--:|' qualifies, while '---' does not because it has no pipe.
 */
internal fun isTableSeparator(line: String): Boolean {
    return line.trim().contains("|") &&
        line.trim().contains("-") &&
        line.trim().all { it in "|-: " }
}

/**
 * Splits on every '|' and drops one blank piece at each end left by outer pipes: '| a | b |' gives
 * [a, b], 'a|b' also gives [a, b], and '|a||b|' keeps the empty middle cell.
 */
internal fun parseTableRow(line: String): List<String> {
    return line.split("|")
        .let { if (it.firstOrNull()?.isBlank() == true) it.drop(1) else it }
        .let { if (it.lastOrNull()?.isBlank() == true) it.dropLast(1) else it }
        .map { it.trim() }
}

/**
 * Colons at both ends mean CENTER and a colon only at the end means RIGHT; ':--' and '--' are both
 * LEFT.
 */
internal fun parseTableAlignments(separatorLine: String): List<TableAlignment> {
    return parseTableRow(separatorLine).map { cell ->
        val leftColon = cell.startsWith(":")
        val rightColon = cell.endsWith(":")
        when {
            leftColon && rightColon -> TableAlignment.CENTER
            rightColon -> TableAlignment.RIGHT
            else -> TableAlignment.LEFT
        }
    }
}

/**
 * Splits one line of text into plain and styled segments with a single regex; each match adds one
 * segment and the text between matches becomes plain segments. Blank text gives an empty list.
 */
internal fun parseInlineMarkdown(text: String): List<MarkdownSegment> {
    if (text.isBlank()) return emptyList()

    val segments = mutableListOf<MarkdownSegment>()
    var lastEnd = 0

    // Alternatives are tried in order at each position, so '**x**' is bold rather than italic.
    // Groups 1, 3, 5, 7 and 10 hold the whole bold, italic, code, link and workspace forms; groups
    // 2, 4, 6, 8 and 9 hold the inner text, the link label and the link target.
    val pattern = Regex(
        "(\\*\\*(.+?)\\*\\*)|(\\*(.+?)\\*)|(`(.+?)`)|(\\[(.+?)\\]\\((.+?)\\))|(workspace:\\/\\/[^\\s)\\]>\"']+)"
    )

    pattern.findAll(text).forEach { match ->
        if (match.range.first > lastEnd) {
            val plain = text.substring(lastEnd, match.range.first)
            // Gaps that contain only whitespace add no segment.
            if (plain.isNotBlank()) {
                segments.add(MarkdownSegment(plain))
            }
        }

        when {
            // Only the alternative that matched has a non-empty outer group, and the when picks
            // it; the stored text excludes the markers.
            match.groupValues[1].isNotEmpty() -> {
                segments.add(MarkdownSegment(match.groupValues[2], bold = true))
            }
            match.groupValues[3].isNotEmpty() -> {
                segments.add(MarkdownSegment(match.groupValues[4], italic = true))
            }
            match.groupValues[5].isNotEmpty() -> {
                segments.add(MarkdownSegment(match.groupValues[6], code = true))
            }
            match.groupValues[7].isNotEmpty() -> {
                segments.add(MarkdownSegment(match.groupValues[8], link = match.groupValues[9]))
            }
            match.groupValues[10].isNotEmpty() -> {
                // Bare `workspace://` reference: labelled by its path and made tappable.
                val raw = match.groupValues[10]
                val label = parseWorkspaceRef(raw)?.path?.takeIf { it.isNotBlank() } ?: raw
                segments.add(MarkdownSegment(label, link = raw))
            }
        }

        lastEnd = match.range.last + 1
    }

    if (lastEnd < text.length) {
        val trailing = text.substring(lastEnd)
        if (trailing.isNotBlank()) {
            segments.add(MarkdownSegment(trailing))
        }
    }

    // Non-blank text always yields a non-empty list, falling back to the whole text as one plain
    // segment.
    return if (segments.isEmpty()) listOf(MarkdownSegment(text)) else segments
}

/**
 * Parse a `workspace://[workspaceId]/[path]` URL. Returns null for any other URL.
 */
internal fun parseWorkspaceRef(url: String): WorkspaceRef? {
    if (!url.startsWith("workspace://")) return null
    val rest = url.removePrefix("workspace://")
    // Splits at the first slash: "abc/dir/f.txt" gives workspaceId "abc" and path "dir/f.txt"; with
    // no slash the path is "".
    val slash = rest.indexOf('/')
    return if (slash == -1) {
        WorkspaceRef(workspaceId = rest, path = "")
    } else {
        WorkspaceRef(workspaceId = rest.substring(0, slash), path = rest.substring(slash + 1))
    }
}

/**
 * Turns segments into one AnnotatedString with one span per segment, and tags each link segment
 * with a 'URL' annotation that LinkableText reads on tap. Default colors are the light theme.
 */
fun buildAnnotatedFromSegments(
    segments: List<MarkdownSegment>,
    codeBackground: Color = CuiLight.neoBgCard,
    codeForeground: Color = CuiLight.msgAgent,
    linkColor: Color = CuiLight.primary,
): AnnotatedString = buildAnnotatedString {
    for (seg in segments) {
        // Only one style applies per segment, with code taking precedence over bold, bold over
        // italic, and italic over link; segments from parseInlineMarkdown set at most one of
        // these.
        val style = when {
            seg.code -> SpanStyle(
                fontFamily = FontFamily.Monospace,
                background = codeBackground,
                color = codeForeground,
                fontSize = CuiTokens.Type.h6,
            )
            seg.bold -> SpanStyle(fontWeight = FontWeight.Bold)
            seg.italic -> SpanStyle(fontStyle = FontStyle.Italic)
            seg.link != null -> SpanStyle(
                color = linkColor,
                textDecoration = TextDecoration.Underline,
            )
            else -> SpanStyle()
        }
        // start is read before the append, so the annotation covers exactly this segment's text,
        // from start to the new length.
        val start = length
        withStyle(style) { append(seg.text) }
        val link = seg.link
        if (link != null) {
            addStringAnnotation("URL", link, start, length)
        }
    }
}

/**
 * Renders [annotated] as text supporting both clickable `http(s)` links (opened via the
 * URI handler) and `workspace://` file references (routed to [onWorkspaceClick]).
 * When the string carries no URL annotations it renders a plain [Text].
 */
@Composable
fun LinkableText(
    annotated: AnnotatedString,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    onWorkspaceClick: ((WorkspaceRef) -> Unit)? = null,
) {
    val uriHandler = LocalUriHandler.current
    val color = if (style.color == Color.Unspecified) LocalContentColor.current else style.color
    // Keep the passed style's color when it has one; otherwise fall back to the surrounding content color.
    val resolvedStyle = if (style.color == Color.Unspecified) style.copy(color = color) else style
    // Collected once for the whole string, so the tap handler and the test tag read the same list.
    val urlAnnotations = annotated.getStringAnnotations("URL", 0, annotated.length)
    val hasWorkspaceRef = urlAnnotations.any { parseWorkspaceRef(it.item) != null }
    // With no annotations, a plain Text is drawn and no tap handling is attached.
    if (urlAnnotations.isEmpty()) {
        Text(text = annotated, modifier = modifier, style = resolvedStyle)
    } else {
        // The 'ws_ref_link' test tag is added only when at least one annotation is a workspace
        // reference. A tap offset is matched against annotation ranges with an exclusive end, and
        // the first annotation that contains it is used.
        ClickableText(
            text = annotated,
            modifier = if (hasWorkspaceRef) modifier.testTag("ws_ref_link") else modifier,
            style = resolvedStyle,
            onClick = { offset ->
                urlAnnotations.firstOrNull { offset in it.start until it.end }?.let { ann ->
                    val ref = parseWorkspaceRef(ann.item)
                    // Workspace references go to the callback and do nothing when it is null; http
                    // and https links open through the URI handler, and any other scheme, such as
                    // mailto:, is ignored.
                    if (ref != null) {
                        onWorkspaceClick?.invoke(ref)
                    } else if (ann.item.startsWith("http://") || ann.item.startsWith("https://")) {
                        uriHandler.openUri(ann.item)
                    }
                }
            },
        )
    }
}
