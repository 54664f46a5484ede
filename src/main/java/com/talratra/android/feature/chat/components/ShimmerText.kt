/*
 * Draws text filled with a gradient band that loops forever, giving it a shimmering look.
 * ShimmerText runs a progress value from 0 to 1 on an infinite transition and rebuilds the brush
 * from shimmerBrush on every frame. The base color defaults to a grey picked by whether the theme
 * background is dark.
 */
package com.talratra.android.feature.chat.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens

@Composable
fun ShimmerText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    color: Color = shimmerBaseColor(),
) {
    val transition = rememberInfiniteTransition(label = "shimmerText")
    // Each cycle lasts 2000 ms with ease-in-out timing and restarts from 0 instead of reversing,
    // so the band always moves left to right.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2_000, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerTextProgress",
    )
    // The brush replaces the style's plain color for the glyphs, and the caller's style is copied
    // rather than changed.
    Text(
        text = text,
        modifier = modifier,
        style = style.copy(brush = shimmerBrush(progress, color)),
    )
}

@Composable
fun shimmerBaseColor(): Color {
    // A luminance below 0.5 counts as a dark background, so a near-black background picks the dark
    // palette's grey.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    return if (dark) CuiDark.textGrey else CuiLight.textGrey
}

// Sweeps a faded band across the text as progress goes from 0 to 1.
fun shimmerBrush(progress: Float, color: Color = CuiTokens.Color.stateMuted()): Brush {
    val width = 300f
    // Progress 0 gives an offset of -300, so the band spans -300 to 0. Progress 0.5 gives 200,
    // spanning 200 to 500, and progress 1 gives 700, spanning 700 to 1000. Any text beyond x 1000
    // never falls inside the band.
    val offset = -width + (width + 700f) * progress
    return Brush.linearGradient(
        colors = listOf(color, color.copy(alpha = 0.45f), color),
        start = Offset(offset, 0f),
        end = Offset(offset + width, 0f),
    )
}
