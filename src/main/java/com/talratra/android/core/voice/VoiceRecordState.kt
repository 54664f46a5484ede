package com.talratra.android.core.voice

import kotlin.math.log10

/** What the recorder shows: whether it records, the current level (0..1) and the recent levels. */
data class VoiceRecordState(
    val recording: Boolean = false,
    val level: Float = 0f,
    val waveform: List<Float> = emptyList(),
)

/** Span in dB above the noise floor that maps to a full level of 1. */
private const val LEVEL_RANGE_DB = 30f

/** RMS of 16-bit PCM in dB relative to full scale; silence gives -100 dBFS. */
internal fun rmsToDbFs(rms: Float): Float =
    if (rms <= 0f) -100f else 20f * log10(rms / 32768f)

/** Level 0..1 for how far [rmsDb] stands above the noise floor [floorDb]. */
internal fun levelAboveFloor(rmsDb: Float, floorDb: Float): Float =
    ((rmsDb - floorDb) / LEVEL_RANGE_DB).coerceIn(0f, 1f)
