package com.talratra.android.feature.chat.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.talratra.android.core.theme.CuiTokens

/**
 * Waveform drawn as one rounded bar per level, bottom-aligned across the full width.
 * Bar heights range from 15% to 100% of [height]; [fill] raises the opacity of all bars.
 */
@Composable
fun VoiceWaveform(
    levels: List<Float>,
    fill: Float = 0f, // 0 = faintest, 1 = fully opaque
    modifier: Modifier = Modifier,
    height: Dp = CuiTokens.Size.waveH,
    barColor: Color = Color.White,
) {
    // At least 1 so the bar width never divides by zero when levels is empty.
    val n = levels.size.coerceAtLeast(1)
    Canvas(modifier.fillMaxWidth().height(height)) {
        val barW = size.width / n
        // Each slot keeps 70% for the bar and splits the gap across both sides: width 100 with 10
        // levels gives 7 px bars with 1.5 px margins.
        val gap = barW * 0.3f
        val fillRatio = fill.coerceIn(0f, 1f)
        // Alpha ranges from 0.55 to 1.0.
        val alpha = 0.55f + fillRatio * 0.45f
        levels.forEachIndexed { i, lv ->
            val h = size.height * (0.15f + lv.coerceIn(0f, 1f) * 0.85f)
            drawRoundRect(
                color = barColor.copy(alpha = alpha),
                topLeft = Offset(i * barW + gap / 2f, size.height - h),
                size = Size(barW - gap, h),
                cornerRadius = CornerRadius(barW / 2f),
            )
        }
    }
}
