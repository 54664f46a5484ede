/*
 * Defines the Material 3 type scale that CuiTheme passes to MaterialTheme, setting size, weight
 * and line height for each of the fifteen roles. Display, headline and body roles use Medium,
 * titles use Bold and labels use SemiBold. Properties left out of a TextStyle, such as font
 * family, stay unspecified.
 */
package com.talratra.android.core.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Body roles keep line height at 1.5 times the size, for example 14sp with 21sp and 12sp with
 * 18sp, while the larger roles run tighter, such as 57sp with 64sp; only displayLarge sets letter
 * spacing, tightening it by 0.25sp.
 */
val CuiTypography = Typography(
    displayLarge = TextStyle(
        fontSize = 57.sp, fontWeight = FontWeight.Medium,
        lineHeight = 64.sp, letterSpacing = (-0.25).sp,
    ),
    displayMedium = TextStyle(
        fontSize = 45.sp, fontWeight = FontWeight.Medium, lineHeight = 52.sp,
    ),
    displaySmall = TextStyle(
        fontSize = 36.sp, fontWeight = FontWeight.Medium, lineHeight = 44.sp,
    ),
    headlineLarge = TextStyle(
        fontSize = 32.sp, fontWeight = FontWeight.Medium, lineHeight = 40.sp,
    ),
    headlineMedium = TextStyle(
        fontSize = 28.sp, fontWeight = FontWeight.Medium, lineHeight = 36.sp,
    ),
    headlineSmall = TextStyle(
        fontSize = 24.sp, fontWeight = FontWeight.Medium, lineHeight = 32.sp,
    ),
    titleLarge = TextStyle(
        fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp,
    ),
    titleMedium = TextStyle(
        fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp,
    ),
    titleSmall = TextStyle(
        fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp,
    ),
    bodyLarge = TextStyle(
        fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp,
    ),
    bodySmall = TextStyle(
        fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp,
    ),
    labelLarge = TextStyle(
        fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
    ),
    labelMedium = TextStyle(
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp,
    ),
    labelSmall = TextStyle(
        fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp,
    ),
)
