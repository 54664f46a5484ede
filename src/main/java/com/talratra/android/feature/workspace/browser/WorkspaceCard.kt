/*
 * Renders one workspace as a full-width, tappable card with a folder icon on the left and two text
 * lines on the right. Every color comes from theme tokens chosen by isDark, so the caller decides
 * light or dark styling. Both text lines fall back to the workspace id when their own content is
 * blank. A tap calls onClick with no arguments, so the caller's lambda must already know which
 * workspace it belongs to.
 */
package com.talratra.android.feature.workspace.browser

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.data.workspace.Workspace

/**
 * Card for a single workspace.
 * Uses bgCard, an iconField with surfaceHover background, and textPrimary/textSecondary.
 * - No elevation
 * - iconField with surfaceHover background and a folder icon
 * - Name on the first line, node info on the second line
 * - Shape md, padding s3
 * - testTag ws_card for automation lookup
 */
@Composable
fun WorkspaceCard(
    workspace: Workspace,
    isDark: Boolean,
    onClick: () -> Unit,
) {
    // All four colors are read once at the start of each composition, so recomposing with a
    // different isDark switches the whole card together.
    val cardBg = CuiTokens.Color.bgCard(isDark)
    val iconBg = CuiTokens.Color.surfaceHover(isDark)
    val textPrimary = CuiTokens.Color.textPrimary(isDark)
    val textSecondary = CuiTokens.Color.textSecondary(isDark)

    // Single second line: nodeName  nodeOs/nodeArch, falling back to the workspace id
    val nodeLine = buildString {
        // Each node field is appended on its own, so missing fields simply drop out: name "pi", OS
        // "linux", arch "arm64" gives "pi  linux/arm64", and arch alone gives "/arm64", which is
        // not blank and so is shown instead of the id.
        workspace.nodeName?.let { append(it) }
        workspace.nodeOs?.let { append("  $it") }
        workspace.nodeArch?.let { append("/$it") }
    }.ifBlank { workspace.id }

    // The click handler sits on the Card's own modifier, after fillMaxWidth, so the whole card
    // width is the tap target.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .testTag("ws_card"),
        shape = RoundedCornerShape(CuiTokens.Radius.md),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        // No elevation
        elevation = CardDefaults.cardElevation(defaultElevation = CuiTokens.Elevation.flat),
    ) {
        // The s3 padding surrounds both the icon field and the text column.
        Row(
            modifier = Modifier.padding(CuiTokens.Space.s3),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // iconField with folder icon
            Box(
                modifier = Modifier
                    .size(CuiTokens.Size.iconField)
                    .clip(RoundedCornerShape(CuiTokens.Radius.sm))
                    .background(iconBg),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is purely decorative, so it has no content description; the name text
                // carries the meaning for accessibility.
                Icon(
                    imageVector = Icons.Outlined.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(CuiTokens.Icon.lg),
                    tint = textSecondary,
                )
            }

            // The gap uses the same s3 token as the card padding.
            Spacer(Modifier.width(CuiTokens.Space.s3))

            // weight(1f) gives the column only the width left after the icon and spacer, which
            // lets long text end in an ellipsis instead of widening the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // An empty or whitespace-only name is replaced by the id, and maxLines = 1 keeps
                // the card at two text lines however long the name is.
                Text(
                    text = workspace.name.ifBlank { workspace.id },
                    style = MaterialTheme.typography.titleSmall,
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(CuiTokens.Space.s1))
                // This line has the same one-line limit and ellipsis as the name, so a long node
                // description cannot grow the card.
                Text(
                    text = nodeLine,
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
