/*
 * Renders the chat composer bar: an optional attachment tray, an add button, either a text field
 * or a hold-to-talk area, a trailing stop, keyboard, send or mic button, and an arc-shaped prompt
 * drawn over the bar while a voice hold is in progress. The caller owns the text, streaming,
 * voice-mode and recording flags and reacts to the callbacks; the only local state is whether the
 * voice area is pressed. A press runs from VoiceRecordingPanel's pointer input into
 * recordVoiceGesture, which sets the panel's own pressed flag and reports it to InputBar through
 * onPressChange. InputBar then hides the add and trailing buttons, clears the input pill's fill
 * and border, and shows the overlay. Start, stop and cancel callbacks are launched on a
 * composition coroutine scope rather than called inside the gesture loop.
 */
package com.talratra.android.feature.chat.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.theme.chatboxColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Paper-plane glyph (256×256 viewport) shown on the send button.
 */
internal val PaperPlaneTiltIcon: ImageVector =
    ImageVector.Builder(
        name = "PaperPlaneTilt",
        defaultWidth = CuiTokens.Icon.lg,
        defaultHeight = CuiTokens.Icon.lg,
        viewportWidth = 256f,
        viewportHeight = 256f,
    ).addPath(
        pathData =
            PathParser().parsePathString(
                "M227.32,28.68a16,16,0,0,0-15.66-4.08l-.15,0L19.57,82.84a16,16,0,0,0-2.49,29.8L102," +
                    "154l41.3,84.87A15.86,15.86,0,0,0,157.74,248q.69,0,1.38-.06a15.88,15.88,0,0,0,14-11.51" +
                    "l58.2-191.94c0-.05,0-.1,0-.15A16,16,0,0,0,227.32,28.68ZM157.83,231.85l-.05.14,0-.07-" +
                    "40.06-82.3,48-48a8,8,0,0,0-11.31-11.31l-48,48L24.08,98.25l-.07,0,.14,0L216,40Z",
            ).toNodes(),
        fill = SolidColor(Color.Black),
    ).build()

/**
 * Holds no text or voice-session state, so each branch below depends only on the parameters and
 * the local pressed flag. Null callbacks make their actions do nothing rather than hide their
 * buttons.
 */
@Composable
fun InputBar(
    inputText: String,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    isStreaming: Boolean,
    modifier: Modifier = Modifier,
    locked: Boolean = false,
    attachments: List<Attachment> = emptyList(),
    onAddAttachment: (() -> Unit)? = null,
    onRemoveAttachment: ((String) -> Unit)? = null,
    // Voice input (hold-to-talk).
    // `isVoiceMode` is a VALUE (not a local `var`) so the caller owns the
    // text↔voice toggle (state hoisting — single source of truth).
    onVoiceStart: (() -> Unit)? = null,
    onVoiceStop: (() -> Unit)? = null,
    onVoiceCancel: (() -> Unit)? = null,
    isVoiceMode: Boolean = false,
    onVoiceModeChange: (Boolean) -> Unit = {},
    // Read-only voice-session flags owned by the caller.
    recording: Boolean = false,
    voicePending: Boolean = false,
    voiceCancelArmed: Boolean = false,
    // Reports the drag progress and cancel-armed state during a hold.
    onVoiceDragProgress: (Float) -> Unit = {},
    onVoiceCancelArmed: (Boolean) -> Unit = {},
) {
    // surfaceVariant fills both the outer bar and the arc overlay, so the overlay blends into the
    // bar it rises from.
    val barColor = MaterialTheme.colorScheme.surfaceVariant
    // Dark mode is inferred from the background's luminance: a background below 0.5, such as a
    // near-black 0.02, selects the CuiDark palette, and anything at or above 0.5 selects CuiLight.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // primary fills the send button and colors the overlay's release prompt.
    val primary = if (isDark) CuiDark.primary else CuiLight.primary

    // A blank input still enables send when any attachment can be sent.
    val canSend =
        if (inputText.isBlank()) {
            // Whitespace-only text counts as empty. For example, "   " with one attachment whose
            // canSend is false gives false, so the mic shows instead of send. An empty attachment
            // list also gives false.
            attachments.any { it.canSend }
        } else {
            true
        }
    // Same pill shape in both modes; voice mode only swaps the input Surface's color
    // and border while the voice band is held.
    val inputShape = RoundedCornerShape(CuiTokens.Radius.xl)
    // Normal-state border of the input pill; it is dropped while the voice band is held in voice
    // mode.
    val inputBorder = BorderStroke(CuiTokens.Line.regular, MaterialTheme.colorScheme.outlineVariant)
    // Mirror of the panel's pressed flag, written only through onPressChange. It is remembered
    // across recompositions but not saved across configuration changes. It hides the add and
    // trailing buttons, clears the pill's styling and shows the arc overlay.
    val voicePressedState = remember { mutableStateOf(false) }
    // Box so the arc band can overlay the input bar without changing its layout.
    Box(modifier = modifier.fillMaxWidth()) {
        // Outer bar Surface — square corners, barColor.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(CuiTokens.Radius.none),
            color = barColor,
            shadowElevation = CuiTokens.Elevation.flat,
        ) {
            // navigationBarsPadding keeps the content above the system navigation bar while the
            // Surface's color still extends beneath it.
            Box(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
            ) {
                Column(
                    // S3 horizontal, S2 vertical padding.
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = CuiTokens.Space.s3, vertical = CuiTokens.Space.s2),
                ) {
                    // Attachment chips (tray ABOVE the input row).
                    if (attachments.isNotEmpty()) {
                        // Chips report removal by attachment id; with onRemoveAttachment null the
                        // remove buttons still show but do nothing.
                        AttachmentRow(
                            attachments = attachments,
                            onRemoveAttachment = onRemoveAttachment,
                        )
                        // The gap exists only while the tray is shown, so with no attachments the
                        // input row sits directly under the top padding.
                        Spacer(Modifier.height(CuiTokens.Space.s2))
                    }

                    // Input row: add button, input Surface, trailing action button.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
                    ) {
                        // Add button, outside the input pill (no background/border). Hidden while
                        // recording, while the voice band is held, and while locked.
                        if (!recording && !voicePressedState.value && !locked) {
                            // The null-safe invoke leaves a visible button with no effect when
                            // onAddAttachment is null.
                            RoundActionButton(
                                onClick = { onAddAttachment?.invoke() },
                                containerColor = Color.Transparent,
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                size = CuiTokens.Size.mediaControl,
                                tag = "chat_add_btn",
                                content = { AddAttachmentIcon() },
                            )
                        }

                        // Input Surface — transparent and borderless while the voice band is held
                        // in voice mode.
                        Surface(
                            modifier = Modifier.weight(1f),
                            shape = inputShape,
                            color =
                                if (isVoiceMode && voicePressedState.value) {
                                    Color.Transparent
                                } else {
                                    MaterialTheme.colorScheme.surface
                                },
                            border = if (isVoiceMode && voicePressedState.value) null else inputBorder,
                        ) {
                            if (isVoiceMode) {
                                // The panel receives locked so it can ignore presses. Its press
                                // changes flow back into voicePressedState, which this composable
                                // uses to restyle the pill around it.
                                VoiceRecordingPanel(
                                    onVoiceStart = onVoiceStart,
                                    onVoiceStop = onVoiceStop,
                                    onVoiceCancel = onVoiceCancel,
                                    onDragProgress = onVoiceDragProgress,
                                    onCancelArmed = onVoiceCancelArmed,
                                    onPressChange = { voicePressedState.value = it },
                                    locked = locked,
                                )
                            } else {
                                // voicePending only changes the placeholder here; the field stays
                                // editable while a transcription is pending.
                                TextInputField(
                                    inputText = inputText,
                                    onInputChange = onInputChange,
                                    pendingTranscribe = voicePending,
                                    locked = locked,
                                )
                            }
                        }

                        // While the voice band is held, neither this button nor the add button is
                        // composed, so the pill, weighted 1f, spans the whole row.
                        if (!voicePressedState.value) {
                        // Trailing button: stop while streaming takes precedence; in voice mode the
                        // keyboard button returns to text mode; otherwise send once there is something
                        // to send, else the mic switches into voice mode.
                        if (isStreaming) {
                            // Stop takes precedence over every voice and send state, so a
                            // streaming reply shows stop even in voice mode. It carries no test
                            // tag.
                            RoundActionButton(
                                onClick = onStop,
                                containerColor = if (isDark) CuiDark.danger else CuiLight.danger,
                                contentColor = MaterialTheme.colorScheme.onError,
                                content = { StopIcon() },
                            )
                        } else if (isVoiceMode && !recording) {
                            // Voice mode idle: keyboard button returns to text mode.
                            RoundActionButton(
                                onClick = { onVoiceModeChange(false) },
                                containerColor = Color.Transparent,
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                tag = "chat_keyboard_btn",
                                content = { KeyboardIcon() },
                            )
                        } else if (isVoiceMode) {
                            // Voice mode while recording: no trailing button.
                        } else if (canSend) {
                            // onSend is passed through unchanged; clearing inputText or
                            // attachments afterwards is left to the caller.
                            RoundActionButton(
                                onClick = onSend,
                                containerColor = primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary,
                                tag = "chat_send_btn",
                                content = { SendIcon() },
                            )
                        } else {
                            // Shown when there is nothing to send. Tapping only asks the caller to
                            // switch modes; the bar changes once the caller passes isVoiceMode =
                            // true back.
                            RoundActionButton(
                                onClick = { onVoiceModeChange(true) },
                                containerColor = Color.Transparent,
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                tag = "chat_mic_btn",
                                content = { MicIcon() },
                            )
                        }
                        }
                    }
                }
            }
        }
        // Arc band overlay while the voice band is held in voice mode — drawn over the
        // bar without pushing layout.
        if (isVoiceMode && voicePressedState.value) {
            // Composed after the bar Surface in the same Box, so it paints on top of the input
            // row. Its height comes from archUp and its outline from UpwardArcShape.
            Box(
                modifier =
                    Modifier
                        // Widen the band past the parent's horizontal bounds.
                        .layout { measurable, constraints ->
                            val pad = CuiTokens.Space.s6.roundToPx()
                            // Example: if s6 rounds to 48px and the parent allows 1080px, both min
                            // and max width become 1176px, so fillMaxWidth makes the band 96px
                            // wider than the bar.
                            val extended =
                                constraints.copy(
                                    minWidth = constraints.minWidth + pad * 2,
                                    maxWidth = constraints.maxWidth + pad * 2,
                                )
                            val p = measurable.measure(extended)
                            // The oversized layout is centred in the parent automatically, so placing
                            // at 0 leaves the widened band overhanging both edges equally.
                            // placeRelative mirrors the offset in right-to-left layouts.
                            layout(p.width, p.height) { p.placeRelative(0, 0) }
                        }.fillMaxWidth()
                        .height(CuiTokens.Size.archUp)
                        .clip(UpwardArcShape())
                        .background(barColor),
                contentAlignment = Alignment.Center,
            ) {
                // The cancel label needs both flags: if cancel is armed before recording turns
                // true, the band still says release to send.
                Text(
                    text =
                        stringResource(
                            if (recording && voiceCancelArmed) R.string.label_release_to_cancel else R.string.label_release_to_send,
                        ),
                    color = primary,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/** Circular action button that provides [contentColor] to its content. */
@Composable
private fun RoundActionButton(
    onClick: () -> Unit,
    containerColor: Color,
    contentColor: Color,
    size: Dp = CuiTokens.Space.s8,
    tag: String? = null,
    content: @Composable () -> Unit,
) {
    // clip comes before background and clickable, so both the fill and the press indication stay
    // inside the circle.
    val base =
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(containerColor)
            .clickable(onClick = onClick)
    // The test tag is applied only when given, so untagged buttons such as stop carry none.
    val tagged = if (tag != null) base.testTag(tag) else base
    Box(
        modifier = tagged,
        contentAlignment = Alignment.Center,
    ) {
        // Material Icon tints with LocalContentColor by default, so icons placed in content take
        // contentColor without their own tint.
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}

/**
 * Text field of the input bar. Shows a placeholder while empty: "agent working" when
 * locked, "sending voice" while a transcription is pending, else the message hint.
 */
@Composable
internal fun TextInputField(
    inputText: String,
    onInputChange: (String) -> Unit,
    pendingTranscribe: Boolean = false,
    locked: Boolean = false,
) {
    // includeFontPadding = false removes Android's extra font padding. Typed text and the
    // placeholder share this style, so they line up vertically.
    val textStyle =
        MaterialTheme.typography.bodyLarge.copy(
            color = MaterialTheme.colorScheme.onSurface,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
    // When locked, enabled = false and readOnly = true, so the field neither takes focus nor
    // accepts edits. Text grows to five lines before scrolling, with barHeight as the minimum
    // height.
    BasicTextField(
        value = inputText,
        onValueChange = onInputChange,
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = CuiTokens.Size.barHeight)
                .testTag("chat_input"),
        enabled = !locked,
        readOnly = locked,
        textStyle = textStyle,
        maxLines = 5,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { innerTextField ->
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = CuiTokens.Space.s3, vertical = CuiTokens.Space.s3),
            ) {
                // The check is isEmpty, not isBlank, so a single space hides the placeholder even
                // though the send logic treats that text as blank.
                if (inputText.isEmpty()) {
                    // The placeholder uses the same textStyle at 60% alpha of onSurfaceVariant, so
                    // it starts exactly where typed text begins.
                    Text(
                        text =
                            stringResource(
                                if (locked) {
                                    R.string.label_agent_working
                                } else if (pendingTranscribe) {
                                    R.string.label_voice_sending
                                } else {
                                    R.string.placeholder_message
                                },
                            ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        style = textStyle,
                    )
                }
                // Drawn after the placeholder in the same Box, so the editable text and cursor lie
                // on top of it.
                innerTextField()
            }
        },
    )
}

/**
 * Hold-to-talk area of the input bar. A press starts recording; the gesture loop reports
 * drag progress and cancel-armed state, and shows a centered prompt while not pressed.
 */
@Composable
internal fun VoiceRecordingPanel(
    onVoiceStart: (() -> Unit)?,
    onVoiceStop: (() -> Unit)?,
    onVoiceCancel: (() -> Unit)? = null,
    onDragProgress: (Float) -> Unit = {},
    onCancelArmed: (Boolean) -> Unit = {},
    onPressChange: (Boolean) -> Unit = {},
    locked: Boolean = false,
) {
    // Start, stop and cancel are launched on this composition-bound scope instead of inside the
    // pointer-input coroutine. The gesture's finally block can therefore still dispatch them after
    // the gesture coroutine has been cancelled.
    val scope = rememberCoroutineScope()
    // Haptics fire on each press and on each change of the cancel-armed state.
    val haptic = LocalHapticFeedback.current
    // Prompt color follows the live Material scheme (dark/light).
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val textGrey = if (isDark) CuiDark.textGrey else CuiLight.textGrey
    // The panel's own pressed flag, used here only to hide the idle prompt; InputBar keeps a
    // separate copy fed by onPressChange.
    val pressedState = remember { mutableStateOf(false) }
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(CuiTokens.Size.barHeight)
                .pointerInput(locked) {
                    // Keying pointerInput on locked restarts this block whenever locked changes.
                    // While locked, the block returns at once and no press is handled. A hold
                    // still in progress when locked turns true has its coroutine cancelled, which
                    // the gesture treats as a cancel.
                    if (locked) return@pointerInput
                    // Single gesture loop per press; thresholds derive from the arm size.
                    val armDp = CuiTokens.Size.arm
                    // The disarm threshold is half the arm distance. This gives hysteresis: once
                    // armed, the finger must drop below half the arm height before cancelling
                    // disarms.
                    val halfArm = armDp * 0.5f
                    // awaitEachGesture runs recordVoiceGesture once per press and waits for all
                    // pointers to lift before starting the next. Each hold therefore launches one
                    // start followed by one stop or cancel.
                    awaitEachGesture {
                        recordVoiceGesture(
                            onPressChange = onPressChange,
                            scope = scope,
                            onDragProgress = onDragProgress,
                            armDp = armDp,
                            halfArm = halfArm,
                            haptic = haptic,
                            onCancelArmed = onCancelArmed,
                            onVoiceCancel = onVoiceCancel,
                            onVoiceStop = onVoiceStop,
                            pressedState = pressedState,
                            onVoiceStart = onVoiceStart,
                        )
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        // Idle prompt, centered and full-width; hidden while pressed.
        if (!pressedState.value) {
            // When locked, the agent-working label replaces the hold prompt; because the pointer
            // input returns early, that label is the only response a press gets.
            Text(
                text = stringResource(if (locked) R.string.label_agent_working else R.string.label_hold_to_speak),
                modifier = Modifier.fillMaxWidth(),
                color = textGrey,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * Attachment tray sitting ABOVE the input row — wrapping rows of [AttachmentChip]s.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AttachmentRow(
    attachments: List<Attachment>,
    onRemoveAttachment: ((String) -> Unit)?,
) {
    // maxItemsInEachRow = Int.MAX_VALUE leaves wrapping to the available width alone; items are
    // spaced s2 apart both ways.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
        verticalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
        maxItemsInEachRow = Int.MAX_VALUE,
    ) {
        attachments.forEach { att ->
            key(att.id) {
                // key(att.id) ties each chip's composition state, including its image load, to the
                // attachment id, so removing one chip does not pass its state to the next.
                AttachmentChip(attachment = att, onRemove = { onRemoveAttachment?.invoke(att.id) })
            }
        }
    }
}

/** One attachment preview: thumbnail/icon + name + upload status + remove/progress. */
@Composable
private fun AttachmentChip(
    attachment: Attachment,
    onRemove: () -> Unit,
) {
    // Chip fill and border come from chatboxColors; the upload-status color uses the same
    // luminance test as the bar.
    val chatbox = chatboxColors()
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val warning = if (isDark) CuiDark.warning else CuiLight.warning
    // nameStyle and statusStyle both shrink labelSmall to Type.xs.
    val nameStyle = MaterialTheme.typography.labelSmall.copy(fontSize = CuiTokens.Type.xs)
    val statusStyle = MaterialTheme.typography.labelSmall.copy(fontSize = CuiTokens.Type.xs)
    val shape = RoundedCornerShape(CuiTokens.Radius.sm)
    val bgField = chatbox.bgField
    val stroke = BorderStroke(CuiTokens.Line.regular, chatbox.borderField)
    // widthIn caps the chip at chipMax, and the name ellipsizes within that width.
    Surface(
        modifier = Modifier.widthIn(max = CuiTokens.Size.chipMax),
        shape = shape,
        color = bgField,
        border = stroke,
    ) {
        Row(
            modifier = Modifier.padding(start = CuiTokens.Space.s2, top = CuiTokens.Space.s1, end = CuiTokens.Space.s1, bottom = CuiTokens.Space.s1),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s1),
        ) {
            // Left icon/thumbnail.
            if (attachment.type == AttachmentType.IMAGE && attachment.uri != null) {
                // A thumbnail needs both the IMAGE type and a non-null uri; an image without a uri
                // falls back to the tile below, which shows the picture icon.
                AsyncImage(
                    model = attachment.uri,
                    contentDescription = attachment.name,
                    modifier =
                        Modifier
                            .size(CuiTokens.Icon.lg)
                            .clip(RoundedCornerShape(CuiTokens.Radius.xs1))
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Surface(
                    modifier = Modifier.size(CuiTokens.Icon.lg),
                    shape = RoundedCornerShape(CuiTokens.Radius.xs1),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    AttachmentTypeIcon(attachment)
                }
            }
            // weight(1f) gives the text column the width left after the icon and trailing control,
            // so a long name ellipsizes instead of pushing the remove button out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = attachment.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = nameStyle,
                )
                if (attachment.uploading) {
                    // progress is read as a 0..1 fraction and truncated, so 0.426 shows as 42.
                    Text(
                        text = stringResource(R.string.label_uploading_progress, (attachment.progress * 100).toInt()),
                        color = warning,
                        style = statusStyle,
                    )
                }
            }
            if (attachment.uploading) {
                // While uploading, the determinate spinner takes the remove button's place, so an
                // uploading attachment cannot be removed from its chip.
                CircularProgressIndicator(
                    progress = attachment.progress,
                    modifier = Modifier.size(CuiTokens.Icon.sm),
                    strokeWidth = CuiTokens.Line.strong,
                )
            } else {
                // Remove button.
                IconButton(
                    onClick = onRemove,
                    modifier = Modifier.size(CuiTokens.Icon.sm),
                ) {
                    RemoveAttachmentIcon()
                }
            }
        }
    }
}

/** Type icon centred in an attachment chip's tile: a picture for images, a document otherwise. */
@Composable
private fun AttachmentTypeIcon(attachment: Attachment) {
    Box(contentAlignment = Alignment.Center) {
        // Every type other than IMAGE gets the document icon. contentDescription is null because
        // the chip's name text already labels it.
        Icon(
            imageVector = if (attachment.type == AttachmentType.IMAGE) Icons.Filled.Image else Icons.Filled.Description,
            contentDescription = null,
            modifier = Modifier.size(CuiTokens.Icon.sm),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * One hold-to-talk press: a down starts recording, an upward slide reports progress toward the
 * cancel point ([armDp] above the press, 0..1) and arms cancelling there; sliding back below
 * [halfArm] disarms it. Releasing stops (sends) or, while armed, cancels. A gesture interrupted
 * before the release counts as cancelled.
 */
private suspend fun AwaitPointerEventScope.recordVoiceGesture(
    onPressChange: (Boolean) -> Unit,
    scope: CoroutineScope,
    onDragProgress: (Float) -> Unit,
    armDp: Dp,
    halfArm: Dp,
    haptic: HapticFeedback,
    onCancelArmed: (Boolean) -> Unit,
    onVoiceCancel: (() -> Unit)?,
    onVoiceStop: (() -> Unit)?,
    pressedState: MutableState<Boolean>,
    onVoiceStart: (() -> Unit)?,
) {
    // Consuming the down stops other pointer handlers from also treating this press as theirs.
    val down = awaitFirstDown()
    down.consume()
    // The pressed flags and haptic are set before recording is requested, so the held look appears
    // at once. onVoiceStart is launched, not awaited, so tracking begins immediately.
    pressedState.value = true
    onPressChange(true)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    scope.launch { onVoiceStart?.invoke() }
    // Both thresholds are converted to pixels once per press, using the current density.
    val armPx = armDp.toPx()
    val disarmPx = halfArm.toPx()
    var armed = false
    var released = false
    try {
        while (true) {
            // Events with no change for the original pointer are skipped, so a second finger never
            // drives the gesture.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: continue
            change.consume()
            // Lifting the original finger is the only normal exit; released records it so the
            // finally block can tell a lift from a cancellation.
            if (!change.pressed) {
                released = true
                break
            }
            // rise is positive when the finger moves up, because y grows downward.
            val rise = down.position.y - change.position.y
            // Example: with armPx at 160, a rise of 40 reports 0.25, a rise of 200 reports 1, and
            // a drag below the start point (negative rise) reports 0.
            onDragProgress((rise / armPx).coerceIn(0f, 1f))
            // While unarmed, arming needs rise ≥ armPx; once armed, it holds down to disarmPx.
            // With 160 and 80: a rise of 170 arms, dropping to 100 stays armed, and 70 disarms.
            val nowArmed = if (armed) rise >= disarmPx else rise >= armPx
            // Haptics and onCancelArmed fire only on a change of state, not on every move.
            if (nowArmed != armed) {
                armed = nowArmed
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onCancelArmed(armed)
            }
        }
    } finally {
        // finally runs after a lift and also when the coroutine is cancelled, for example by a
        // pointerInput restart or by leaving composition. Pressed state, drag progress and any
        // armed report are reset in every case.
        pressedState.value = false
        onPressChange(false)
        onDragProgress(0f)
        // A false report is sent only if true was reported before, so armed reports stay paired.
        if (armed) onCancelArmed(false)
        // Only a lift while unarmed sends. A lift while armed, or any exit without a lift,
        // launches onVoiceCancel instead.
        if (released && !armed) scope.launch { onVoiceStop?.invoke() } else scope.launch { onVoiceCancel?.invoke() }
    }
}
