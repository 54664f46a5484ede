package com.talratra.android.core.theme

import androidx.compose.ui.graphics.Color

/**
 * CUI design tokens
 */
class CuiColors(
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textMuted: Color,
    val border: Color,
    val borderLight: Color,
    val bottomNavBg: Color,
    val divider: Color,
)
