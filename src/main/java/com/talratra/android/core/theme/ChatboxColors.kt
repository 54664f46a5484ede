/*
 * Defines fixed light and dark color sets for the chat box, plus a composable that picks one based
 * on the current Material theme's background. The choice therefore follows whatever color scheme
 * the surrounding theme supplies.
 */
package com.talratra.android.core.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

val ChatboxLight = ChatboxPalette(
    bgContent    = Color(0xFFFFFFFF),
    bgField      = Color(0xFFF7F8FA),
    borderField  = Color(0xFFE9ECEF),
    bgCard       = Color(0xFFFFFFFF),
    borderCard   = Color(0xFFE9ECEF),
    bgHeader     = Color(0xFFF0F2F5),
    borderLight  = Color(0x0F000000),
    textPrimary  = Color(0xFF212529),
    textSecondary = Color(0xFF6C757D),
    headerText   = CuiLight.text,
)

val ChatboxDark = ChatboxPalette(
    bgContent    = Color(0xFF181818),
    bgField      = Color(0xFF303030),
    borderField  = Color(0xFF3F3F3F),
    bgCard       = Color(0xFF242424),
    borderCard   = Color(0xFF333333),
    bgHeader     = Color(0xFF26282E),
    borderLight  = Color(0x0FFFFFFF),
    textPrimary  = Color(0xFFE0E0E0),
    textSecondary = Color(0xFFA0A0A0),
    headerText   = CuiDark.text,
)

@Composable
fun chatboxColors(): ChatboxPalette {
    // Luminance runs from 0 to 1. For example, a white background gives 1.0 and picks light, while
    // #181818 gives about 0.01 and picks dark.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    return if (isDark) ChatboxDark else ChatboxLight
}
