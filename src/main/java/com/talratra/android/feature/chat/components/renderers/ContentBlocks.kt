/*
 * Composables that draw one chat message block each, chosen by kind: a shimmer loading line, a
 * collapsible reasoning section, markdown text, an error card, and a generic card that shows the
 * message type with expandable props. Each reads only the given ChatMessage (content, messageTxt,
 * status, type or props) and keeps no shared state. The only local state is the expand or collapse
 * flags, kept with rememberSaveable and keyed on msg.uiId, so each message holds its own flag
 * across recomposition and configuration changes. Non-text prop values reach the screen through
 * formatExecuteValue.
 */
package com.talratra.android.feature.chat.components.renderers

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.data.chat.ChatMessage
import com.talratra.android.feature.chat.components.MarkdownText
import com.talratra.android.feature.chat.components.ShimmerText
import com.talratra.android.feature.chat.components.WorkspaceRef
import java.util.Locale

/**
 * Content block composables — text, thinking, loading, error, custom, action.
 */

// ── Loading block ──

/**
 * Loading indicator — hidden when `props.done == true` or status is terminal.
 */
@Composable
fun LoadingBlock(msg: ChatMessage) {
    // The done flag counts only when the prop is an actual Boolean; a missing key or a value of
    // another type counts as false.
    val done = msg.props?.get("done") as? Boolean ?: false
    // Any one of these statuses hides the block, even when done is absent.
    val terminal = setOf("complete", "success", "fail")
    val isCompleted = done || msg.status in terminal

    // Returning early emits nothing, so a finished loading block takes no space in the list.
    if (isCompleted) return // hide completed loading blocks

    // Only null falls through to the next choice, so a blank messageTxt still wins over content.
    val text = msg.messageTxt ?: msg.content ?: "加载中…"
    ShimmerText(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(vertical = CuiTokens.Space.s2)
    )
}

// ── Thinking block ──

/**
 * Reasoning/thinking content section — collapsible with animated chevron.
 * Auto-collapses once loading ends.
 */
@Composable
fun ThinkingBlock(
    msg: ChatMessage,
    loading: Boolean
) {
    // Null or blank content returns before any state is remembered, so the section is absent
    // entirely rather than shown with an empty body.
    val content = msg.content?.takeIf { it.isNotBlank() } ?: return
    // The title follows the device default language when composed: "zh" gives the Chinese title
    // and any other language gives the English one.
    val lang = Locale.getDefault().language
    val title = if (lang.equals("zh", ignoreCase = true)) "思考过程" else "Thinking Process"

    // The section starts open while loading and closed otherwise; keying on uiId keeps this flag
    // tied to one message.
    var collapsed by rememberSaveable(msg.uiId) { mutableStateOf(!loading) }
    // The effect runs on first composition and again whenever loading changes, so a change in
    // loading overrides a manual toggle. For example, loading going from true to false closes the
    // section.
    LaunchedEffect(loading) {
        collapsed = !loading
    }
    // 0 degrees points the arrow right (collapsed) and 90 degrees points it down (expanded); the
    // animation makes the turn follow each toggle.
    val chevronRotation by animateFloatAsState(
        targetValue = if (collapsed) 0f else 90f,
        label = "thinkingChevron"
    )

    Column(Modifier.padding(vertical = CuiTokens.Space.s1)) {
        // Clipping comes before clickable so the ripple stays inside the rounded corners. The
        // whole header row is the tap target.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(CuiTokens.Radius.sm))
                .clickable { collapsed = !collapsed }
                .padding(horizontal = CuiTokens.Space.s1, vertical = CuiTokens.Space.s2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s1)
        ) {
            // The icon has no content description because the title text beside it carries the
            // meaning.
            Icon(
                Icons.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier
                    .size(CuiTokens.Icon.sm)
                    .graphicsLayer { rotationZ = chevronRotation },
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                title,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        AnimatedVisibility(visible = !collapsed) {
            // The extra start padding indents the body under the header.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = CuiTokens.Space.s3, end = CuiTokens.Space.s1),
                shape = RoundedCornerShape(CuiTokens.Radius.sm),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                border = BorderStroke(CuiTokens.Line.regular, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Text(
                    text = content,
                    modifier = Modifier.padding(CuiTokens.Space.s2),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

// ── Text block ──

/**
 * Markdown text rendering — delegates to [MarkdownText].
 */
@Composable
fun TextBlock(
    msg: ChatMessage,
    onWorkspaceClick: ((WorkspaceRef) -> Unit)? = null
) {
    // Null content renders as an empty string instead of skipping the block; the test tag lets UI
    // tests find the text node.
    MarkdownText(
        text = msg.content ?: "",
        modifier = Modifier
            .padding(vertical = CuiTokens.Space.s1)
            .testTag("chat_msg_text"),
        onWorkspaceClick = onWorkspaceClick
    )
}

// ── Error block ──

/**
 * Error display with code + message + optional details.
 */
@Composable
fun ErrorBlock(msg: ChatMessage) {
    // The code is used only when it is a String; details may be of any type and is formatted
    // later.
    val code = msg.props?.get("code") as? String
    val details = msg.props?.get("details")

    // Both sources null gives "Unknown error", so a missing message still produces a visible card.
    val displayMessage = msg.messageTxt ?: msg.content ?: "Unknown error"

    // Because of the fallback above, this return fires only when the chosen text is blank but not
    // null, code is empty and details is null. For example, messageTxt "" with no code and no
    // details hides the card, while messageTxt null and content null shows "Unknown error".
    if (displayMessage.isBlank() && code.isNullOrBlank() && details == null) return

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(CuiTokens.Radius.sm),
        color = CuiLight.dangerBg
    ) {
        Column(modifier = Modifier.padding(CuiTokens.Space.s3)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2)
            ) {
                Text(
                    text = "⚠️",
                    style = MaterialTheme.typography.titleSmall,
                    color = CuiLight.danger
                )
                if (code != null) {
                    Text(
                        text = "[$code]",
                        style = MaterialTheme.typography.labelMedium,
                        color = CuiLight.danger
                    )
                }
                Text(
                    text = "Error",
                    style = MaterialTheme.typography.labelMedium,
                    color = CuiLight.danger
                )
            }

            Spacer(Modifier.height(CuiTokens.Space.s1))

            Text(
                text = displayMessage,
                style = MaterialTheme.typography.bodySmall,
                color = CuiLight.danger
            )

            // If details formats to blank text, both the spacer and the text are skipped, so no
            // trailing gap is left.
            if (details != null) {
                val detailsStr = formatExecuteValue(details)
                if (detailsStr.isNotBlank()) {
                    Spacer(Modifier.height(CuiTokens.Space.s1))
                    Text(
                        text = detailsStr,
                        style = MaterialTheme.typography.labelSmall,
                        color = CuiLight.danger.copy(alpha = 0.7f),
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
    }
}

// ── Custom block ──

/**
 * Generic renderer — type name + expandable props.
 */
@Composable
fun CustomBlock(msg: ChatMessage) {
    // The formatted text decides whether the chevron and the body exist at all.
    val props = formatExecuteValue(msg.props)
    // Custom blocks start collapsed, with one flag per message uiId.
    var expanded by rememberSaveable(msg.uiId) { mutableStateOf(false) }
    // This mapping is the reverse of ThinkingBlock's flag: expanded gives 90 degrees.
    val chevronRotation by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        label = "customChevron"
    )

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(CuiTokens.Radius.sm),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
    ) {
        Column(modifier = Modifier.padding(CuiTokens.Space.s2)) {
            // Header: [type] ›
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2)
            ) {
                Text(
                    text = "[${msg.type}]",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontFamily = FontFamily.Monospace
                )
                // The chevron is the only tap target, so when props are blank the card cannot be
                // expanded.
                if (props.isNotBlank()) {
                    // The rotation is applied after clickable and before padding, so the padded
                    // glyph turns while the tap area stays in place.
                    Text(
                        text = "›",
                        modifier = Modifier
                            .clip(RoundedCornerShape(CuiTokens.Radius.xs1))
                            .clickable { expanded = !expanded }
                            .graphicsLayer { rotationZ = chevronRotation }
                            .padding(horizontal = CuiTokens.Space.s1),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // Expanded props body
            AnimatedVisibility(visible = expanded && props.isNotBlank()) {
                // Visibility also checks for non-blank props, so a saved expanded flag shows
                // nothing if props later become blank.
                Text(
                    text = props,
                    modifier = Modifier.padding(top = CuiTokens.Space.s1),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}

// ── Action block ──

/**
 * Action blocks render nothing.
 */
@Composable
fun ActionBlock(msg: ChatMessage) {
}
