/*
 * Renders the server-info card body as one column, centred horizontally and stacked from the top:
 * a round, faintly tinted avatar holding a person icon, a bold title, then a line showing the
 * server address. Reading serverUrl.value during composition means the card recomposes whenever
 * that State changes.
 */
package com.talratra.android.feature.my

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens

/**
 * The server-info card content — a centered round avatar, the "Yao Agents" title and the server URL,
 * falling back to a subtitle when the URL is blank.
 */
@Composable
internal fun ColumnScope.MyScreenServerContent(textPrimary: Color, textSecondary: Color, serverUrl: State<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CuiTokens.Space.s5),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipping to CircleShape before applying the background keeps the 12%-alpha primary fill
        // round; swapping the two modifiers would paint a square behind the icon.
        Box(
            modifier = Modifier
                .size(CuiTokens.Size.profileAvatar)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription marks the icon as decorative for accessibility services,
            // and the full-strength primary tint stands out against the faint fill behind it.
            Icon(
                Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(CuiTokens.Size.avatarIcon),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        // The gap above the title (s3) is wider than the gap between the title and the URL (s1).
        Spacer(Modifier.height(CuiTokens.Space.s3))
        Text("Yao Agents", color = textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(CuiTokens.Space.s1))
        // ifBlank treats empty and whitespace-only values alike, so both "" and "   " show the
        // server_subtitle string instead of the URL.
        val url = serverUrl.value.ifBlank { stringResource(R.string.server_subtitle) }
        Text(url, color = textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}
