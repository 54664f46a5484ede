package com.talratra.android.feature.chat.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.delay

import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens

/**
 * The voice-record modal (`VoiceRecordingOverlay`). While [recording] it dims the area behind it,
 * swallows touches there, and shows a big bubble + a downward caret.
 *
 * Gesture model: the input bar drives [recording] + [cancelArmed] + [dragProgress]; this overlay
 * only renders. It fades in on press and out on release.
 */
@Composable
fun VoiceRecordingOverlay(
    recording: Boolean,
    cancelArmed: Boolean,
    /** Slide progress, animated into the waveform's fill. */
    dragProgress: Float,
    /** Waveform samples shown in the bubble. */
    waveform: List<Float>,
    modifier: Modifier = Modifier,
) {
    // Resolve the theme accent directly; the bubble turns to the danger color when cancel is armed.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // A background luminance under 0.5 selects the dark palette for both accent and danger.
    val accent = if (isDark) CuiDark.primary else CuiLight.primary
    val danger = if (isDark) CuiDark.danger else CuiLight.danger
    val onRecording = MaterialTheme.colorScheme.onPrimary

    // Present/animate only while on: fades in when `recording` goes true and out when it goes false.
    val alpha by animateFloatAsState(
        targetValue = if (recording) 1f else 0f,
        animationSpec = tween(220),
        label = "voiceOverlayAlpha",
    )
    // Below one percent the overlay leaves composition entirely, dropping the scrim and its touch
    // blocker. Everything remembered after this line, including the timer, starts fresh on the
    // next press.
    if (alpha < 0.01f) return // fully released → fully gone

    // Elapsed counter ticks 1s while recording.
    val elapsed = rememberRecordingTimer(recording)

    // Eases drag changes over 120 ms so the waveform fill doesn't jump between pointer events.
    val fillProgress by animateFloatAsState(
        targetValue = dragProgress,
        animationSpec = tween(120),
        label = "voiceProgressFill",
    )

    // Animate the recording→cancel swap instead of snapping red.
    // The bubble and the caret both read this value, so they change color together during the 150
    // ms swap.
    val surfaceColor by animateColorAsState(
        targetValue = if (cancelArmed) danger else accent,
        animationSpec = tween(150),
        label = "voiceBubbleColor",
    )

    // Multiplied by the overlay alpha below, so the dim fades in and out together with the bubble.
    val scrimAlpha = CuiTokens.Color.scrim35().alpha

    Box(modifier) {
        // Swallow touches over the overlay: consume every change until all pointers are up so
        // nothing underneath scrolls or taps. Live only while recording, so releasing frees it.
        Box(
            Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = scrimAlpha * alpha))
                .pointerInput(recording) {
                    // Keyed on recording, so the block restarts when it flips. Once false it
                    // installs nothing, and touches pass through during the fade-out even though
                    // the scrim is still drawn.
                    if (recording) {
                        awaitEachGesture {
                            // requireUnconsumed is false so a down another handler already
                            // consumed still starts a swallowed gesture.
                            awaitFirstDown(requireUnconsumed = false).consume()
                            while (true) {
                                val event = awaitPointerEvent()
                                event.changes.forEach { it.consume() }
                                // The gesture ends only when every pointer is up. A second finger
                                // lifting alone keeps the block running.
                                if (event.changes.none { it.pressed }) break
                            }
                        }
                    }
                },
        )

        // Centered bubble + caret. The whole bubble fades as one via graphicsLayer.
        Column(
            Modifier
                .align(Alignment.Center)
                .graphicsLayer { this.alpha = alpha },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(
                shape = RoundedCornerShape(CuiTokens.Radius.xxl),
                color = surfaceColor,
                shadowElevation = CuiTokens.Elevation.modal,
            ) {
                Column(
                    Modifier.padding(
                        horizontal = CuiTokens.Size.bubblePadH,
                        vertical = CuiTokens.Size.bubblePadV,
                    ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Fixed-size waveform region.
                    Box(
                        Modifier
                            .width(CuiTokens.Size.waveW)
                            .height(CuiTokens.Size.mediaControl),
                    ) {
                        // The waveform is drawn in onPrimary so it contrasts with the bubble in
                        // both the accent and danger colors.
                        VoiceWaveform(
                            levels = waveform,
                            fill = fillProgress,
                            height = CuiTokens.Size.mediaControl,
                            barColor = onRecording,
                        )
                    }

                    Spacer(Modifier.height(CuiTokens.Size.elapsedGap))

                    Text(
                        formatElapsed(elapsed),
                        color = onRecording.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.labelMedium,
                    )

                    Spacer(Modifier.height(CuiTokens.Space.s1))

                    // Cue flips when cancel is armed.
                    Text(
                        stringResource(
                            if (cancelArmed) R.string.label_release_to_cancel
                            else R.string.label_release_to_send,
                        ),
                        color = onRecording,
                        fontWeight = if (cancelArmed) FontWeight.SemiBold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // Downward caret below the bubble, lifted by bubbleStep so it overlaps the bubble's
            // bottom edge.
            Box(
                Modifier
                    .offset(y = -CuiTokens.Size.bubbleStep)
                    .width(CuiTokens.Size.tailW)
                    .height(CuiTokens.Size.tailH),
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    // Downward triangle: the top edge spans the full width and the apex sits at
                    // the bottom center.
                    val tail = Path().apply {
                        moveTo(0f, 0f)
                        lineTo(size.width, 0f)
                        lineTo(size.width / 2f, size.height)
                        close()
                    }
                    drawPath(tail, color = surfaceColor)
                }
            }
        }
    }
}

/** Elapsed recording time as `M:SS`. */
private fun formatElapsed(seconds: Int): String {
    // Minutes are not capped or padded: 75 gives "1:15", 5 gives "0:05", 600 gives "10:00".
    val m = seconds / 60
    val s = seconds % 60
    return "$m:" + (if (s < 10) "0$s" else "$s")
}

/** Counts up while [recording]; resets to 0 when it stops. */
@Composable
private fun rememberRecordingTimer(recording: Boolean): Int {
    var elapsed by remember { mutableStateOf(0) }
    LaunchedEffect(recording) {
        // When recording stops, the counter goes back to 0 before the next session.
        if (!recording) {
            elapsed = 0
            return@LaunchedEffect
        }
        // The local counter restarts at 0 each time the effect relaunches. Flipping recording
        // cancels this loop, so it never outlives a session.
        var seconds = 0
        while (true) {
            // This counts delays, not wall-clock time; the first tick shows 0:01 after one second.
            delay(1000)
            seconds++
            elapsed = seconds
        }
    }
    return elapsed
}
