/*
 * Renders a user's chat message as a right-aligned bubble. The message is drawn in one of three
 * ways: as a bare voice bubble, as a card of rich content parts, or as a card of plain text. Text
 * goes through RichTextContent, which turns `<Answer ...>` tags into an answer summary and sends
 * everything else to MarkdownText. Image and file parts get their URLs from the view model's
 * resolveFileUrl before any load or download starts. isVoiceLike decides when a part is shown as a
 * voice message, and that check is made both at the top level and per part.
 */
package com.talratra.android.feature.chat.components.renderers

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.data.chat.ChatMessage
import com.talratra.android.data.chat.ContentPart
import com.talratra.android.feature.chat.ChatViewModel
import com.talratra.android.feature.chat.components.MarkdownText
import com.talratra.android.feature.chat.components.WorkspaceRef
import kotlinx.coroutines.launch
import okhttp3.Headers

// 按文件扩展名识别为语音消息的音频格式
private val VOICE_AUDIO_EXTS = setOf(
    "wav",
    "mp3",
    "ogg",
    "m4a",
    "aac",
    "flac",
    "amr",
)

@Composable
fun UserMessageBubble(
    msg: ChatMessage,
    viewModel: ChatViewModel,
    onOpenWorkspace: ((WorkspaceRef) -> Unit)? = null,
) {
    // The colors are read once here and shared by both card branches below.
    val chatbox = com.talratra.android.core.theme.chatboxColors()
    Column(
        modifier = Modifier.fillMaxWidth().padding(
            vertical = CuiTokens.Space.s2,
        ),
        horizontalAlignment = Alignment.End,
    ) {
        val parts = msg.contentParts
        // A lone voice-like part is drawn with no surrounding card, so a voice note looks like a
        // bare voice bubble. A voice part mixed with other parts still sits inside the card
        // through RichContentParts. The check does not look at the part type, so a single "file"
        // part with an audio MIME type also takes this path.
        if (parts != null && parts.size == 1 && isVoiceLike(parts[0])) {
            VoiceMessageBubble(parts[0], viewModel)
        } else if (parts != null) {
            Surface(
                modifier = Modifier.widthIn(max = CuiTokens.Size.bubbleCard),
                shape = RoundedCornerShape(
                    topStart = CuiTokens.Radius.md,
                    topEnd = CuiTokens.Radius.md,
                    bottomEnd = CuiTokens.Radius.xs1,
                    bottomStart = CuiTokens.Radius.md,
                ),
                color = chatbox.bgField,
                border = BorderStroke(CuiTokens.Line.regular, chatbox.borderLight),
            ) {
                RichContentParts(parts, viewModel, onOpenWorkspace)
            }
        } else {
            Surface(
                modifier = Modifier.widthIn(max = CuiTokens.Size.bubbleCard),
                shape = RoundedCornerShape(
                    topStart = CuiTokens.Radius.md,
                    topEnd = CuiTokens.Radius.md,
                    bottomEnd = CuiTokens.Radius.xs1,
                    bottomStart = CuiTokens.Radius.md,
                ),
                color = chatbox.bgField,
                border = BorderStroke(CuiTokens.Line.regular, chatbox.borderLight),
            ) {
                // A message with no content parts falls back to contentText. A null text becomes
                // an empty string, so the bubble is still drawn with nothing in it.
                RichTextContent(
                    msg.contentText ?: "",
                    Modifier.padding(CuiTokens.Space.s3),
                    onOpenWorkspace,
                )
            }
        }
    }
}

@Composable
private fun RichContentParts(
    parts: List<ContentPart>,
    viewModel: ChatViewModel,
    onOpenWorkspace: ((WorkspaceRef) -> Unit)?,
) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        // Parts are drawn in list order. Any type other than the four handled here is skipped
        // without a placeholder, and so are parts whose key field is null or blank.
        for (part in parts) {
            when (part.type) {
                "text" -> {
                    val t = part.text
                    if (!t.isNullOrBlank()) {
                        RichTextContent(
                            t,
                            Modifier.padding(CuiTokens.Space.s3),
                            onOpenWorkspace,
                        )
                    }
                }
                "image_url" -> {
                    val url = part.imageUrl
                    if (!url.isNullOrBlank()) ImageAttachment(url, viewModel)
                }
                "file" -> {
                    val fileUrl = part.fileUrl
                    if (!fileUrl.isNullOrBlank()) {
                        if (isVoiceLike(part)) {
                            // AlignEndRow pushes the voice bubble to the right edge, because this
                            // column is start-aligned.
                            AlignEndRow { VoiceMessageBubble(part, viewModel) }
                        } else FileAttachmentCard(part, viewModel)
                    }
                }
                "input_audio" -> {
                    // The bubble is only drawn when there is audio payload. isVoiceLike counts any
                    // non-null inputAudioData, even a blank one, so a single blank-audio part is
                    // still drawn as voice at the top level.
                    if (!part.inputAudioData.isNullOrBlank()) {
                        AlignEndRow { VoiceMessageBubble(part, viewModel) }
                    }
                }
            }
        }
    }
}

@Composable
private fun AlignEndRow(content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

/** 内容若为用户回答格式 "<Answer question="..." value="...">label</Answer>" 则渲染为回答卡片，
 *  否则按 Markdown 渲染。 */
@Composable
private fun RichTextContent(
    content: String,
    modifier: Modifier = Modifier,
    onOpenWorkspace: ((WorkspaceRef) -> Unit)? = null,
) {
    // The markup is parsed on every recomposition. One matching tag anywhere is enough to replace
    // the whole text with the answer card, and any text outside the tags is then not shown. The
    // modifier and onOpenWorkspace are only used in the Markdown branch.
    val answers = parseAnswerSubmission(content)
    if (answers.isNotEmpty()) {
        AnswerSubmissionCard(answers)
    } else {
        MarkdownText(content, modifier, onOpenWorkspace)
    }
}

@Composable
private fun ImageAttachment(url: String, viewModel: ChatViewModel) {
    val context = LocalContext.current
    // If the URL cannot be resolved, nothing is rendered for this part. No placeholder box is
    // drawn.
    val resolved = viewModel.resolveFileUrl(url) ?: return
    val previewOpen = remember { mutableStateOf(false) }
    // The request is keyed only on the resolved URL. The auth header is therefore read when the
    // URL changes, not on every recomposition. The same request object is reused by the
    // full-screen preview below.
    val model = remember(resolved) {
        ImageRequest.Builder(context)
            .data(resolved)
            .apply {
                viewModel.authHeader()?.let { headers(Headers.headersOf("Authorization", it)) }
            }
            .crossfade(true)
            .build()
    }
    // Height is capped at attachMax and the image fills the width. A tall image is cropped to the
    // top of this box, and tapping it opens the preview.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(max = CuiTokens.Size.attachMax)
            .padding(CuiTokens.Space.s1)
            .clip(RoundedCornerShape(CuiTokens.Radius.sm))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable { previewOpen.value = true },
        contentAlignment = Alignment.TopStart,
    ) {
        AsyncImage(
            model = model,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillWidth,
        )
    }

    if (previewOpen.value) {
        // Turning off the platform default width lets the black backdrop cover the whole screen.
        // Both the dismiss request and a tap on the backdrop use a PreviewCloseAction built on the
        // same previewOpen state.
        Dialog(
            onDismissRequest = PreviewCloseAction(previewOpen),
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(
                Modifier.fillMaxSize()
                    .background(Color.Black)
                    .clickable(onClick = PreviewCloseAction(previewOpen)),
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(
                    model = model,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

@Composable
private fun FileAttachmentCard(part: ContentPart, viewModel: ChatViewModel) {
    val chatbox = com.talratra.android.core.theme.chatboxColors()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val downloading = remember { mutableStateOf(false) }
    val fileName = part.fileName?.takeIf { it.isNotBlank() }
        ?: part.fileUrl?.substringAfterLast('/')
        ?: "file"
    val cardShape = RoundedCornerShape(CuiTokens.Radius.sm)
    val cardStroke = BorderStroke(CuiTokens.Line.regular, chatbox.borderCard)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CuiTokens.Space.s1)
            .clickable(enabled = !downloading.value) {
                // If the URL does not resolve, the tap does nothing and the downloading flag stays
                // false.
                val url = viewModel.resolveFileUrl(part.fileUrl) ?: return@clickable
                downloading.value = true
                // The flag is set before launching so the label switches to the downloading text
                // right away. The job is handed the same state holder along with the resolved URL
                // and the display name.
                scope.launch(block = FileDownloadJob(viewModel, url, context, fileName, part, downloading))
            },
        shape = cardShape,
        color = chatbox.bgCard,
        border = cardStroke,
    ) {
        Row(
            Modifier.padding(CuiTokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
        ) {
            Icon(
                Icons.Filled.Description,
                contentDescription = null,
                modifier = Modifier.size(CuiTokens.Icon.lg),
                tint = chatbox.textPrimary,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    text = fileName,
                    style = MaterialTheme.typography.labelMedium,
                    color = chatbox.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    stringResource(
                        if (downloading.value) R.string.label_downloading else R.string.label_click_download,
                    ),
                    style = MaterialTheme.typography.labelSmall,
                    color = chatbox.textSecondary,
                )
            }
            Icon(
                Icons.Filled.Download,
                contentDescription = stringResource(R.string.label_click_download),
                modifier = Modifier.size(CuiTokens.Icon.sm),
                tint = chatbox.textSecondary,
            )
        }
    }
}

private fun isVoiceLike(part: ContentPart): Boolean {
    // Any non-null inputAudioData counts as audio, even a blank one. Otherwise the MIME type is
    // checked, and then the file extension.
    if (part.inputAudioData != null) return true
    val mime = part.mimeType
    if (mime != null && mime.startsWith("audio/")) return true
    // The extension is lowercased before the lookup. "Memo.M4A" gives "m4a", which matches.
    // "notes" has no dot, so it gives "", which does not match, and a null fileName also yields
    // false.
    val ext = part.fileName?.substringAfterLast('.', "")?.lowercase()
    return ext != null && ext in VOICE_AUDIO_EXTS
}

/** 从内容中提取所有 `<Answer question="..." value="...">label</Answer>` 回答项。 */
fun parseAnswerSubmission(content: String): List<AnswerPair> {
    // Both attributes need at least one character that is not a quote, and must appear in this
    // order with whitespace between them. The label may be empty but cannot contain '<'. A tag
    // that breaks any of these rules is left as plain Markdown text.
    val regex = Regex("""<Answer\s+question="([^"]+)"\s+value="([^"]+)">([^<]*)</Answer>""")
    // An empty list means no well-formed tag was found, and RichTextContent then renders Markdown
    // instead.
    return regex.findAll(content)
        .map(AnswerSubmissionParser)
        .toList()
}

@Composable
private fun AnswerSubmissionCard(answers: List<AnswerPair>) {
    val scheme = MaterialTheme.colorScheme
    // The theme is treated as dark when the background luminance is below 0.5. That choice picks
    // between the CuiDark and CuiLight palettes.
    val isDark = scheme.background.luminance() < 0.5f
    val msgQuestion = if (isDark) CuiDark.msgQuestion else CuiLight.msgQuestion
    val textGrey = if (isDark) CuiDark.textGrey else CuiLight.textGrey
    Column(
        modifier = Modifier.padding(CuiTokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s1),
        ) {
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(CuiTokens.Icon.sm),
                tint = msgQuestion,
            )
            Text(
                text = "已回答",
                style = MaterialTheme.typography.labelSmall,
                color = msgQuestion,
                fontWeight = FontWeight.Medium,
            )
        }
        // Each answer gets one row. The question takes 0.6 of the width left after the arrow and
        // spacing, and the answer takes 1, so the question gets 0.6/1.6, or 37.5%. The question is
        // cut to one line with an ellipsis, while the answer may wrap.
        for (ans in answers) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
            ) {
                Text(
                    text = ans.question,
                    style = MaterialTheme.typography.bodySmall,
                    color = textGrey,
                    modifier = Modifier.weight(0.6f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    Icons.Filled.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier.size(CuiTokens.Icon.sm),
                    tint = msgQuestion,
                )
                Text(
                    text = ans.answer,
                    style = MaterialTheme.typography.bodySmall,
                    color = msgQuestion,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
