/*
 * Renders the image, audio and video blocks of chat messages, each reading its url and optional
 * metadata from the untyped props map and drawing nothing when no url string is present. The image
 * block shows the picture inline and opens a black fullscreen dialog on tap, driven by one
 * saveable flag. The audio and video blocks each take an ExoPlayer from rememberReleaseablePlayer
 * keyed on the url. Audio polls that player for its playing flag and position to draw the button,
 * progress bar and times, while video swaps a thumbnail for a TextureView once tapped. The private
 * helpers hold the shared controls and the m:ss time formatting.
 */
package com.talratra.android.feature.chat.components.renderers

import android.content.Context
import android.view.TextureView
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.data.chat.ChatMessage
import com.talratra.android.feature.chat.components.rememberReleaseablePlayer
import kotlinx.coroutines.delay

/**
 * ImageBlock — full-bleed image + alt-text caption.
 * Tap to open a fullscreen preview dialog with the original URL. Renders nothing
 * when `props.url` is missing.
 */
@Composable
fun ImageBlock(msg: ChatMessage) {
    // The safe cast plus elvis means a missing map, missing key or non-string value all return
    // before any state is remembered or any UI is emitted.
    val url = msg.props?.get("url") as? String ?: return
    // The same alt text serves as caption and accessibility label; when absent, the caption row is
    // skipped and the label falls back to "Image".
    val alt = msg.props?.get("alt") as? String
    // Keyed on uiId so the open state survives configuration changes and is not carried over if
    // this slot starts showing a different message.
    val previewOpen = rememberSaveable(msg.uiId) { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = CuiTokens.Space.s2),
        shape = RoundedCornerShape(CuiTokens.Radius.md),
        tonalElevation = CuiTokens.Elevation.hover,
        shadowElevation = CuiTokens.Elevation.flat,
    ) {
        Column {
            // Inline the image spans the width and is capped at imgMax in height; the tap target
            // is the image itself, not the caption.
            AsyncImage(
                model = url,
                contentDescription = alt ?: "Image",
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = CuiTokens.Size.imgMax)
                    .clickable { previewOpen.value = true },
                contentScale = ContentScale.FillWidth,
            )
            if (alt != null) {
                Text(
                    alt,
                    modifier = Modifier.padding(CuiTokens.Space.s2),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // The preview exists only while the flag is true, so clearing previewOpen is the only thing
    // that removes the dialog.
    if (previewOpen.value) {
        // usePlatformDefaultWidth = false lets the black box fill the whole window rather than the
        // platform's narrower default dialog width.
        Dialog(
            onDismissRequest = PreviewCloseAction(previewOpen),
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Both the dialog's dismiss request and a tap anywhere on this backdrop go through
            // PreviewCloseAction built from the same previewOpen state.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable(onClick = PreviewCloseAction(previewOpen)),
                contentAlignment = Alignment.Center,
            ) {
                // Fit keeps the whole image visible, unlike the inline FillWidth crop, and loads
                // the same url again.
                AsyncImage(
                    model = url,
                    contentDescription = alt ?: "Image",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * AudioBlock — inline ExoPlayer with play/pause + linear progress bar + duration.
 * Renders nothing when `props.url` is missing.
 */
@Composable
fun AudioBlock(msg: ChatMessage) {
    val url = msg.props?.get("url") as? String ?: return
    val format = msg.props?.get("format") as? String
    // Number accepts both integer and fractional values, so 3 and 3.5 both become seconds as a
    // Double.
    val propDuration = (msg.props?.get("duration") as? Number)?.toDouble()

    // The player is tied to this url; the other state here is plain remember because the polling
    // loop rewrites it anyway.
    val player = rememberReleaseablePlayer(url)
    var isPlaying by remember { mutableStateOf(false) }
    var positionMs by remember { mutableStateOf(0L) }

    // Prefer the prop; the player's duration is unknown until it has prepared.
    val durationMs: Long = (propDuration?.let { (it * 1000).toLong() })
        ?: player.duration.coerceAtLeast(0L)

    // ~5 Hz tick; just reads the player's state.
    LaunchedEffect(player) {
        // Runs until this composable leaves composition or the player instance changes; delay is
        // the suspension point where cancellation takes effect.
        while (true) {
            isPlaying = player.isPlaying
            // Clamped because the player can report a negative position before it has media
            // loaded.
            positionMs = player.currentPosition.coerceAtLeast(0L)
            delay(200)
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = CuiTokens.Space.s1),
        shape = RoundedCornerShape(CuiTokens.Radius.sm),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        tonalElevation = CuiTokens.Elevation.flat,
        shadowElevation = CuiTokens.Elevation.flat,
    ) {
        Row(
            modifier = Modifier.padding(CuiTokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
        ) {
            // Play/Pause button (primary tinted)
            Surface(
                modifier = Modifier.size(CuiTokens.Size.mediaControl),
                shape = RoundedCornerShape(CuiTokens.Radius.sm),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                tonalElevation = CuiTokens.Elevation.flat,
                shadowElevation = CuiTokens.Elevation.flat,
            ) {
                // The polled isPlaying only chooses the icon; the click handler reads the player
                // directly, so it acts correctly even if the icon lags one tick.
                audioControl(player, isPlaying)
            }

            // Label + progress + times
            Column(modifier = Modifier.weight(1f)) {
                // The message text wins as label, then the uppercased format such as "MP3", then
                // the fixed "Audio".
                Text(
                    msg.content ?: format?.uppercase() ?: "Audio",
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.height(CuiTokens.Space.s1))
                // The zero check avoids dividing by an unknown duration; e.g. 1500 ms of 3000 ms
                // gives 0.5, and a position past the end is clamped to 1.
                val progress = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(CuiTokens.Size.stroke))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both times are converted from milliseconds to seconds for formatDuration, so
                    // 65000 ms shows as "1:05".
                    Text(
                        formatDuration(positionMs / 1000.0),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        formatDuration(durationMs / 1000.0),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * VideoBlock — thumbnail placeholder + play button / tap-to-play inline player.
 * Renders nothing when `props.url` is missing.
 */
@Composable
fun VideoBlock(msg: ChatMessage) {
    val url = msg.props?.get("url") as? String ?: return
    val format = msg.props?.get("format") as? String
    // This duration is only shown in the caption; it is never used to drive the player.
    val duration = (msg.props?.get("duration") as? Number)?.toDouble()
    val thumbnail = msg.props?.get("thumbnail") as? String

    val player = rememberReleaseablePlayer(url)
    // Saveable per uiId so a started video stays on the player view across configuration changes.
    var started by rememberSaveable(msg.uiId) { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = CuiTokens.Space.s1),
        shape = RoundedCornerShape(CuiTokens.Radius.md),
        tonalElevation = CuiTokens.Elevation.hover,
        shadowElevation = CuiTokens.Elevation.flat,
    ) {
        Column {
            // Before the first tap only the thumbnail or a plain surface is drawn, so no video
            // view is attached to the player.
            if (started) {
                AndroidView(
                    factory = videoPlayerFactory(player),
                    modifier = Modifier.fillMaxWidth().height(CuiTokens.Size.videoPlay),
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(CuiTokens.Size.videoThumb)
                        .clip(RoundedCornerShape(topStart = CuiTokens.Radius.md, topEnd = CuiTokens.Radius.md))
                        .clickable {
                            // Flipping started makes the next composition build the TextureView;
                            // play is requested at the same moment.
                            started = true
                            player.play()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Without a thumbnail url a flat surfaceVariant fill keeps the same height so
                    // the layout does not jump.
                    if (thumbnail != null) {
                        AsyncImage(
                            model = thumbnail,
                            contentDescription = "Video thumbnail",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            color = MaterialTheme.colorScheme.surfaceVariant,
                        ) {}
                    }
                    // RoundedCornerShape(50) is 50 percent of each side, which makes the play
                    // button a circle.
                    Surface(
                        modifier = Modifier.size(CuiTokens.Size.emptyIcon),
                        shape = RoundedCornerShape(50),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                        tonalElevation = CuiTokens.Elevation.flat,
                        shadowElevation = CuiTokens.Elevation.flat,
                    ) {
                        videoPlayGlyph()
                    }
                }
            }
            // Caption row (format + duration)
            Row(
                modifier = Modifier.padding(CuiTokens.Space.s3),
                horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
                verticalAlignment = Alignment.Top,
            ) {
                // The caption always shows the format or "Video"; the duration text appears only
                // when the prop is a number.
                Text(
                    format?.uppercase() ?: "Video",
                    style = MaterialTheme.typography.labelMedium,
                )
                if (duration != null) {
                    Text(
                        formatDuration(duration),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

// MARK: - Helpers

/**
 * Play/pause button of the audio bar. After the end, play starts again from the beginning.
 */
@Composable
private fun audioControl(player: ExoPlayer, isPlaying: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable {
                // Reads the live player state rather than the isPlaying argument, so a double tap
                // between polling ticks toggles as expected.
                if (player.isPlaying) {
                    player.pause()
                } else {
                    // After playback ends, play alone would leave the position at the end, so it
                    // seeks to the start first.
                    if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
                    player.play()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon and its label follow the polled flag, so they can trail the real state by up to
        // one 200 ms tick.
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (isPlaying) "Pause" else "Play",
            modifier = Modifier.size(CuiTokens.Icon.md),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Builds the view the video plays in; a tap on it pauses or resumes.
 */
private fun videoPlayerFactory(player: ExoPlayer): (Context) -> View = { context ->
    TextureView(context).apply {
        // AndroidView calls this factory when it creates the view, and this binds the player's
        // video output to that new TextureView.
        player.setVideoTextureView(this)
        // Tapping the playing video toggles pause and resume using the player's current state.
        setOnClickListener { if (player.isPlaying) player.pause() else player.play() }
    }
}

/**
 * Play arrow in the round button over the video thumbnail.
 */
@Composable
private fun videoPlayGlyph() {
    // Fills the round surface so the arrow sits in its centre.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = "Play",
            modifier = Modifier.size(CuiTokens.Icon.lg),
            tint = MaterialTheme.colorScheme.onPrimary,
        )
    }
}

/**
 * Whole minutes are not wrapped into hours, so 3725 seconds gives "62:05"; fractions are dropped,
 * so 125.7 gives m 2 and s "05", i.e. "2:05".
 */
private fun formatDuration(seconds: Double): String {
    val m = (seconds / 60).toInt()
    val s = (seconds % 60).toInt().toString().padStart(2, '0')
    // Under a minute the minutes show as 0, e.g. 42.9 seconds gives "0:42".
    return if (m > 0) "$m:$s" else "0:$s"
}
