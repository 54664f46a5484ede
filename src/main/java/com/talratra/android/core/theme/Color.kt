/*
 * Converts optional hex strings into Compose colors and maps task status names to colors from the
 * light token set.
 */
package com.talratra.android.core.theme

import androidx.compose.ui.graphics.Color

/** Parse "#RRGGBB" or "RRGGBB" to Color */
fun parseHexColor(hex: String?): Color? {
    if (hex == null) return null
    return try {
        val clean = hex.removePrefix("#")
        // Non-hex text throws here and yields null. Only the low 24 bits are kept, so any alpha
        // byte is dropped. For example, "#FF8800" gives red 255, green 136, blue 0, fully opaque.
        val value = clean.toLong(16)
        Color((value shr 16 and 0xFF).toInt(), (value shr 8 and 0xFF).toInt(), (value and 0xFF).toInt())
    } catch (_: Exception) { null }
}

/** Semantic status colors (light mode) */
fun statusColor(status: String?): Color = when (status) {
    "CREATING"  -> CuiLight.statusCreating
    "PENDING"   -> CuiLight.statusPending
    "QUEUED"    -> CuiLight.statusPending
    "RUNNING"   -> CuiLight.statusRunning
    "WAITING"   -> CuiLight.statusWaiting
    "COMPLETED" -> CuiLight.statusCompleted
    "FAILED"    -> CuiLight.statusFailed
    "CANCELLED" -> CuiLight.statusCancelled
    else        -> CuiLight.statusPending
}
