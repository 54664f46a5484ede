/*
 * Holds the pieces the foldable renderers share: a clickable header row, a fallback title and a
 * dark/light colour pick. BlockHeader takes its fold state as a MutableState owned by the caller.
 * A tap on the row therefore changes the same state the caller saves and feeds to its
 * AnimatedVisibility, so header and body fold together. blockTitle gives the title when the caller
 * has nothing better. themed chooses one colour of a palette pair by how dark the current
 * background is.
 */
package com.talratra.android.feature.chat.components.renderers

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.data.chat.ChatMessage
import com.talratra.android.feature.chat.components.ShimmerText

/**
 * Header row of a foldable block: chevron, title and status. A tap flips [expanded]; while
 * [loading] the title shimmers.
 */
@Composable
internal fun BlockHeader(
    title: String,
    status: String?,
    expanded: MutableState<Boolean>,
    loading: Boolean,
    color: Color,
) {
    // 0° points the arrow right (folded) and 90° points it down (open), as in ThinkingBlock.
    val chevronRotation by animateFloatAsState(
        targetValue = if (expanded.value) 90f else 0f,
        label = "blockChevron",
    )
    // Clipping before clickable keeps the ripple inside the rounded corners; the padding after
    // clickable makes the padded area part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(CuiTokens.Radius.sm))
            .clickable { expanded.value = !expanded.value }
            .padding(horizontal = CuiTokens.Space.s1, vertical = CuiTokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s1),
    ) {
        // Decorative, so it has no content description; the whole row is the tap target. The
        // rotation is applied in the graphics layer, so the animation changes only drawing, not
        // layout.
        Icon(
            Icons.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier
                .size(CuiTokens.Icon.sm)
                .graphicsLayer { rotationZ = chevronRotation },
            tint = color,
        )
        // While loading, the title goes to ShimmerText without the colour, weight, one-line limit
        // and ellipsis that the plain Text below sets.
        if (loading) {
            ShimmerText(
                text = title,
                modifier = Modifier.weight(1f, fill = false),
                style = MaterialTheme.typography.labelMedium,
            )
        } else {
            // weight(1f, fill = false) lets a long title shrink and end in an ellipsis so the
            // status keeps its room, while a short title takes only its own width.
            Text(
                text = title,
                modifier = Modifier.weight(1f, fill = false),
                style = MaterialTheme.typography.labelMedium,
                color = color,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A null, empty or blank status leaves no trailing text.
        if (!status.isNullOrBlank()) {
            Text(
                text = status,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * props.name, else the type in title case ("tool_call" gives "Tool Call").
 */
internal fun blockTitle(msg: ChatMessage): String =
    msg.name?.takeIf { it.isNotBlank() }
        ?: msg.type.split('_').joinToString(" ", transform = TitleCaseFirstLetter)

/**
 * Picks the dark or light value by the background luminance, like the other renderers.
 */
@Composable
internal fun themed(dark: Color, light: Color): Color =
    if (MaterialTheme.colorScheme.background.luminance() < 0.5f) dark else light
