/*
 * Draws a circular avatar at the given size. When a URL is given, it shows a cropped remote image;
 * otherwise it shows a tinted circle holding the name's first character. Colors come from theme
 * tokens chosen by isDark.
 */
package com.talratra.android.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.talratra.android.core.theme.CuiTokens

/**
 * Avatar for an assistant — shows an `AsyncImage` (Coil) when [avatarUrl]
 * is non-null, otherwise a colored circle containing the first letter of
 * [name].
 */
@Composable
fun AssistantAvatar(
    avatarUrl: String?,
    name: String,
    isDark: Boolean,
    size: Dp = CuiTokens.Size.avatar,
) {
    // Only null selects the letter fallback. A URL that fails to load still takes this branch, so
    // the section-colored background shows through.
    if (avatarUrl != null) {
        // ContentScale.Crop fills the square before clipping, so non-square images are not
        // letterboxed.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(avatarUrl)
                .crossfade(true)
                .build(),
            contentDescription = name,
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(CuiTokens.Color.bgSection(isDark), CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // The accent color at 15% alpha tints the circle, so the full-accent letter stays readable
        // on it.
        Surface(
            modifier = Modifier.size(size),
            shape = CircleShape,
            color = CuiTokens.Color.accent(isDark).copy(alpha = 0.15f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                // take(1) shows the first UTF-16 character as given, without changing its case.
                Text(
                    text = name.take(1),
                    color = CuiTokens.Color.accent(isDark),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
