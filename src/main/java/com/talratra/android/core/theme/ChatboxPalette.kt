/*
 * Holds the ten colors for one chat box theme. ChatboxLight and ChatboxDark fill every field, and
 * chatboxColors returns one of them.
 */
package com.talratra.android.core.theme

import androidx.compose.ui.graphics.Color

data class ChatboxPalette(
    val bgContent   : Color,
    val bgField     : Color,
    val borderField : Color,
    val bgCard      : Color,
    val borderCard  : Color,
    val bgHeader    : Color,
    val borderLight : Color,
    val textPrimary : Color,
    val textSecondary: Color,
    val headerText  : Color,
)
