package com.talratra.android.feature.chat.components.renderers

import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.util.Base64
import android.util.Log
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.data.chat.ContentPart
import com.talratra.android.feature.chat.ChatViewModel
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * In-bubble voice message rendering.
 *
 * Renders a compact row (duration label + GraphicEq/Pause icon) whose width
 * grows with the recording length. Audio arrives either inline as base64 in
 * `inputAudioData` or through `fileUrl`; on the first tap it is cached locally
 * and then played with ExoPlayer.
 *
 * While the audio is being decoded or downloaded a [CircularProgressIndicator]
 * replaces the icon; while playing the icon switches to [Icons.Filled.Pause].
 */
@Composable
fun VoiceMessageBubble(
    part: ContentPart,
    viewModel: ChatViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val url = remember(part.inputAudioData, part.fileUrl) {
        viewModel.resolveFileUrl(part.inputAudioData?.takeIf { it.isNotBlank() } ?: part.fileUrl)
    }
    val localPath = remember(url) { mutableStateOf<String?>(null) }
    // A path whose file has since been deleted counts as not cached, so the player goes back to
    // null and the next tap fetches the audio again.
    val localFile = localPath.value?.let { File(it) }?.takeIf { it.exists() }
    val downloading = remember(url) { mutableStateOf(false) }
    val failed = remember(url) { mutableStateOf(false) }

    // isPlaying / duration live in Compose state so the label and icon update
    // on recomposition. They are refreshed by polling ExoPlayer every 200ms.
    val isPlaying = remember { mutableStateOf(false) }
    // Set after a save and consumed by the polling effect once the new player exists, so the first
    // tap both fetches and starts playback.
    val pendingPlay = remember(url) { mutableStateOf(false) }
    // Keyed on localFile, so a newly cached file starts again at 0 and the probe effect below
    // replaces any size-based estimate.
    val durationMs = remember(localFile) { mutableStateOf(0L) }

    // A new player is built whenever the cached file changes.
    val player = remember(localFile) {
        localFile?.let { f ->
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(f.toURI().toString()))
                prepare()
            }
        }
    }
    val audioManager = remember {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    // Captured by the first bubble in composition, before any applyOutputRoute changes the mode,
    // and shared by later bubbles so disposal can put the original routing back.
    val initialOutput = remember {
        sharedInitialOutput
            ?: OutputRouteState(audioManager.mode, audioManager.isSpeakerphoneOn)
                .also { sharedInitialOutput = it }
    }
    DisposableEffect(Unit) {
        activeRouteBubbles++
        onDispose {
            activeRouteBubbles--
            if (activeRouteBubbles <= 0) sharedInitialOutput = null
        }
    }

    LaunchedEffect(player) {
        player?.let { applyOutputRoute(audioManager, it) }
    }
    // Keyed on player, so replacing the player releases the old one. Restore failures are ignored
    // so they cannot interrupt disposal.
    DisposableEffect(player) {
        onDispose {
            player?.release()
            runCatching {
                audioManager.mode = initialOutput.mode
                audioManager.isSpeakerphoneOn = initialOutput.speakerphoneOn
            }
        }
    }
    // Poll player state ~5×/sec.
    LaunchedEffect(player) {
        // The effect restarts with each new player, which cancels the previous polling loop.
        val p = player ?: return@LaunchedEffect
        // Resume a deferred play request (e.g. after download finished).
        if (pendingPlay.value) {
            pendingPlay.value = false
            p.play()
        }
        // Runs until the effect is cancelled, either by a new player or by leaving composition.
        while (true) {
            isPlaying.value = p.isPlaying
            val d = p.duration
            // The player duration is adopted only while none is known, and only after it stops
            // reporting C.TIME_UNSET.
            if (durationMs.value <= 0L && d != C.TIME_UNSET && d > 0L) {
                durationMs.value = d
            }
            delay(200L)
        }
    }

    // Read the real duration from the local file once it is cached.
    LaunchedEffect(localFile) {
        val f = localFile ?: return@LaunchedEffect
        if (durationMs.value <= 0L) {
            durationMs.value = probeAudioDuration(f)
        }
    }

    // Before the first download, estimate duration from the attachment size.
    LaunchedEffect(url, part.inputAudioData) {
        // No size estimate is needed once a real file or any duration is present.
        if (localFile != null || durationMs.value > 0L) return@LaunchedEffect
        val sizeResult = try {
            val inline = part.inputAudioData?.takeIf { it.isNotBlank() }
            if (inline != null) {
                Base64.decode(inline, Base64.DEFAULT).size.toLong()
            } else {
                viewModel.fetchAttachmentSize(part.fileUrl).getOrThrow()
            }
        } catch (_: Exception) {
            return@LaunchedEffect
        }
        // Re-check after awaiting — file may have been cached by a parallel tap.
        if (localPath.value != null || durationMs.value > 0L) return@LaunchedEffect
        // For WAV, 320,044 bytes gives (320,044 − 44) × 1000 / 32,000 = 10,000 ms. For AAC, 62,048
        // bytes gives (62,048 − 2048) × 8000 / 48,000 = 10,000 ms.
        val estimated = durationMsFromBytes(sizeResult, audioFormat(part))
        if (estimated > 0L) durationMs.value = estimated
    }

    // Width: min→max linear in (duration sec). Zero (duration not yet known)
    // pins to min.
    val bubbleWidth: Dp = if (durationMs.value > 0L) {
        // Float seconds, so 2,500 ms widens the bubble by 2.5 steps. The label below truncates the
        // same value to 2″.
        val seconds = durationMs.value / 1000f
        (CuiTokens.Size.bubbleMin + CuiTokens.Size.bubbleStep * seconds)
            .coerceIn(CuiTokens.Size.bubbleMin, CuiTokens.Size.bubbleMax)
    } else {
        CuiTokens.Size.bubbleMin
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        val bubbleShape = RoundedCornerShape(
            topStart = CuiTokens.Radius.md,
            topEnd = CuiTokens.Radius.md,
            bottomEnd = CuiTokens.Radius.xs1,
            bottomStart = CuiTokens.Radius.md,
        )
        Surface(
            modifier = Modifier
                .combinedClickable(
                    onClick = {
                        togglePlayback(
                            player = player,
                            part = part,
                            scope = scope,
                            url = url,
                            context = context,
                            downloading = downloading,
                            failed = failed,
                            localPath = localPath,
                            pendingPlay = pendingPlay,
                            viewModel = viewModel,
                            durationMs = durationMs,
                        )
                    },
                )
                .testTag("chat_voice_bubble"),
            shape = bubbleShape,
            color = MaterialTheme.colorScheme.primary,
        ) {
            Row(
                modifier = Modifier
                    .widthIn(min = bubbleWidth, max = bubbleWidth)
                    .padding(horizontal = CuiTokens.Space.s3, vertical = CuiTokens.Space.s3),
                horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s1, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (durationMs.value > 0L) {
                    Text(
                        text = "${(durationMs.value / 1000).toInt()}″",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                }
                if (downloading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(CuiTokens.Icon.md),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = CuiTokens.Size.stroke,
                    )
                } else {
                    Icon(
                        imageVector = if (isPlaying.value) Icons.Filled.Pause
                        else Icons.Filled.GraphicEq,
                        contentDescription = stringResource(R.string.label_voice_message),
                        modifier = Modifier.size(CuiTokens.Icon.md),
                        tint = MaterialTheme.colorScheme.onPrimary,
                    )
                }
            }
        }
    }
}

private fun togglePlayback(
    player: ExoPlayer?,
    part: ContentPart,
    scope: CoroutineScope,
    url: String?,
    context: Context,
    downloading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    localPath: MutableState<String?>,
    pendingPlay: MutableState<Boolean>,
    viewModel: ChatViewModel,
    durationMs: MutableState<Long>,
) {
    // Fast path — cached file, just toggle.
    if (player != null) {
        if (player.isPlaying) {
            player.pause()
        } else {
            // Once playback has ended, play() alone does not restart it, so the position is reset
            // to the start first.
            if (player.playbackState == Player.STATE_ENDED) {
                player.seekTo(0)
            }
            player.play()
        }
        return
    }

    // Inline-data path — decode base64, save, then play.
    val inline = part.inputAudioData?.takeIf { it.isNotBlank() }
    if (inline != null) {
        scope.launch(Dispatchers.Main) {
            downloading.value = true
            failed.value = false
            val bytes = try {
                Base64.decode(inline, Base64.DEFAULT)
            } catch (_: Exception) {
                null
            }
            // Undecodable or empty inline data marks the part as failed and saves nothing.
            if (bytes == null || bytes.isEmpty()) {
                failed.value = true
            } else {
                val ext = audioFormat(part)
                val saved = saveToCache(
                    context = context,
                    bytes = bytes,
                    filename = "voice_${System.currentTimeMillis()}.$ext",
                )
                if (saved != null) {
                    localPath.value = saved.absolutePath
                    // The new path changes localFile, which builds a player. The polling effect
                    // then starts it because this flag is set.
                    pendingPlay.value = true
                }
            }
            downloading.value = false
        }
        return
    }

    // With no inline data and no URL, a tap does nothing.
    val currentUrl = url ?: return
    scope.launch(Dispatchers.Main) {
        downloading.value = true
        failed.value = false
        val result = viewModel.fetchFileBytes(currentUrl)
        if (result.isSuccess) {
            // The null assertion is reached only after isSuccess has been checked.
            val bytes = result.getOrNull()!!
            val ext = audioFormat(part)
            val filename = "voice_${System.currentTimeMillis()}.$ext"
            val saved = saveToCache(context, bytes, filename)
            if (saved != null) {
                localPath.value = saved.absolutePath
                pendingPlay.value = true
                durationMs.value = probeAudioDuration(saved)
            } else {
                // A failed save only logs here. failed stays false and downloading is still
                // cleared below.
                Log.e("VoiceBubble", "saveToCache returned null for $filename")
            }
        } else {
            failed.value = true
        }
        downloading.value = false
    }
}

// Routing state seen before the first composed bubble, kept while any bubble is composed.
private var sharedInitialOutput: OutputRouteState? = null
private var activeRouteBubbles = 0

/**
 * Routes output to the loudspeaker in normal mode and declares media
 * audio attributes (with audio focus handling) on the player.
 */
private fun applyOutputRoute(audioManager: AudioManager, player: ExoPlayer) {
    // Mode or speakerphone changes may throw on some devices. They are ignored so the audio
    // attributes are still applied.
    runCatching {
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = true
    }
    // The second argument true lets ExoPlayer request and handle audio focus itself.
    player.setAudioAttributes(
        AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build(),
        true,
    )
}

/**
 * Fallback order is inputAudioFormat, then the MIME subtype ("audio/mp4" → "mp4"), then the file
 * extension, then "wav". A non-audio MIME type yields "" and falls through.
 */
private fun audioFormat(part: ContentPart): String =
    part.inputAudioFormat?.takeIf { it.isNotBlank() }
        ?: part.mimeType?.substringAfter("audio/", "")?.takeIf { it.isNotBlank() }
        ?: part.fileName?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() }
        ?: "wav"

/**
 * Rough duration from byte count + format. WAV assumes a 44-byte header
 * followed by 16 kHz PCM16 mono samples; AAC/M4A/MP4 assume a 2048-byte
 * header and 48 kbps. Unknown formats yield 0.
 */
private fun durationMsFromBytes(bytes: Long, format: String): Long = when (format.lowercase()) {
    "wav" -> ((bytes - 44L).coerceAtLeast(0L) * 1000L) / (16000L * 2L) // 16 kHz PCM16 mono
    "aac", "m4a", "mp4" -> ((bytes - 2048L).coerceAtLeast(0L) * 8L * 1000L) / 48_000L
    else -> 0L
}

/**
 * Reads the real playback length from a local audio file via
 * [MediaMetadataRetriever]. Returns 0 when the container is unreadable.
 */
private fun probeAudioDuration(file: File): Long {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(file.absolutePath)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?: 0L
    } catch (e: Exception) {
        Log.e("VoiceBubble", "probeAudioDuration(${file.name}) failed", e)
        0L
    } finally {
        // Release runs in finally and any error from it is swallowed, so it cannot replace the
        // returned duration.
        runCatching { retriever.release() }
    }
}

/**
 * Write [bytes] to the app's downloads cache and return the written file
 * or `null` on failure.
 */
private fun saveToCache(
    context: Context,
    bytes: ByteArray,
    filename: String,
): File? {
    // Characters outside letters, digits, '.', '_' and '-' become '_', which keeps the name inside
    // the downloads directory.
    val safeName = filename.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "attachment" }
    // The result of mkdirs is ignored. If the directory is missing, the write below throws and the
    // function returns null.
    val dir = File(context.cacheDir, "downloads").apply { mkdirs() }
    val out = File(dir, safeName)
    return try {
        FileOutputStream(out).use { sink -> sink.write(bytes) }
        out
    } catch (_: Exception) {
        null
    }
}
