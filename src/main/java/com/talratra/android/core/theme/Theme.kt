/*
 * Builds light and dark Material 3 color schemes plus a matching set of extra app colors, and
 * installs one pair around composable content. CuiTheme picks the pair from one flag, provides the
 * extra colors through LocalCuiColors, and wraps the content in MaterialTheme with CuiTypography
 * and CuiShapes. After each composition, a side effect makes the status and navigation bars
 * transparent and sets their icon appearance to suit the chosen mode. Reading LocalCuiColors
 * outside CuiTheme throws.
 */
package com.talratra.android.core.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * A static local recomposes the whole subtree under the provider when its value changes, not only
 * the readers; the default lambda fails at once when no provider is present.
 */
val LocalCuiColors = staticCompositionLocalOf<CuiColors> {
    error("LocalCuiColors not provided — wrap content in CuiTheme()")
}

/**
 * Material roles are filled from CuiLight tokens, while the inverse roles take CuiDark values so
 * inverse surfaces show the opposite mode; in ARGB, outlineVariant's alpha 0x0F is 15/255, about
 * 6% black, and the scrim's 0x99 is 153/255, 60% black.
 */
private fun cuiLightColorScheme() = lightColorScheme(
    primary = CuiLight.primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDBE4FF),
    onPrimaryContainer = CuiLight.primaryActive,
    inversePrimary = CuiDark.primary,
    secondary = CuiLight.primaryHover,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8EEFF),
    onSecondaryContainer = CuiLight.primaryActive,
    tertiary = CuiLight.msgAgent,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFF0EBFF),
    onTertiaryContainer = CuiLight.msgAgent,
    background = CuiLight.background,
    onBackground = CuiLight.text,
    surface = CuiLight.bgMenu,
    onSurface = CuiLight.text,
    surfaceVariant = CuiLight.bgNav,
    onSurfaceVariant = CuiLight.textLight,
    surfaceTint = CuiLight.primary,
    inverseSurface = CuiDark.bgMenu,
    inverseOnSurface = CuiDark.text,
    error = CuiLight.danger,
    onError = Color.White,
    errorContainer = CuiLight.dangerBg,
    onErrorContainer = CuiLight.danger,
    outline = CuiLight.border,
    outlineVariant = Color(0x0F000000),
    scrim = Color(0x99000000),
)

/**
 * Mirrors the light scheme role for role, with the inverse roles taken from CuiLight and a
 * near-transparent white outlineVariant instead of black.
 */
private fun cuiDarkColorScheme() = darkColorScheme(
    primary = CuiDark.primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1E3A8A),
    onPrimaryContainer = Color(0xFFDBE4FF),
    inversePrimary = CuiLight.primary,
    secondary = CuiDark.primaryHover,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF1E3A8A),
    onSecondaryContainer = Color(0xFFDBE4FF),
    tertiary = CuiDark.msgAgent,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFF2D2066),
    onTertiaryContainer = CuiDark.msgAgent,
    background = CuiDark.background,
    onBackground = CuiDark.text,
    surface = CuiDark.bgMenu,
    onSurface = CuiDark.text,
    surfaceVariant = CuiDark.bgNav,
    onSurfaceVariant = CuiDark.textLight,
    surfaceTint = CuiDark.primary,
    inverseSurface = CuiLight.bgMenu,
    inverseOnSurface = CuiLight.text,
    error = CuiDark.danger,
    onError = Color.White,
    errorContainer = CuiDark.dangerBg,
    onErrorContainer = CuiDark.danger,
    outline = CuiDark.border,
    outlineVariant = Color(0x0FFFFFFF),
    scrim = Color(0x99000000),
)

/**
 * Sets the same fields as cuiDarkColors, so switching mode changes only the values that readers of
 * LocalCuiColors get.
 */
private fun cuiLightColors() = CuiColors(
    textPrimary = CuiLight.neoTextPrimary,
    textSecondary = CuiLight.neoTextSecondary,
    textTertiary = CuiLight.neoTextTertiary,
    textMuted = CuiLight.neoTextMuted,
    border = CuiLight.border,
    borderLight = CuiLight.neoBorderCard,
    bottomNavBg = CuiLight.bgBottomNav,
    divider = CuiLight.neoDivider,
)

private fun cuiDarkColors() = CuiColors(
    textPrimary = CuiDark.neoTextPrimary,
    textSecondary = CuiDark.neoTextSecondary,
    textTertiary = CuiDark.neoTextTertiary,
    textMuted = CuiDark.neoTextMuted,
    border = CuiDark.border,
    borderLight = CuiDark.neoBorderCard,
    bottomNavBg = CuiDark.bgBottomNav,
    divider = CuiDark.neoDivider,
)

/**
 * darkTheme defaults to the system setting read during composition; passing a value forces one
 * mode for this subtree.
 */
@Composable
fun CuiTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Both values come from the same flag, so the Material scheme and the extra colors always
    // belong to one mode.
    val colorScheme = if (darkTheme) cuiDarkColorScheme() else cuiLightColorScheme()
    val cuiColors = if (darkTheme) cuiDarkColors() else cuiLightColors()

    val view = LocalView.current
    // Transparent system bars with icon contrast matching the theme
    SideEffect {
        // The view's context must itself be an Activity for this cast to succeed.
        val window = (view.context as Activity).window
        // Zero is fully transparent ARGB, so the content drawn behind the bars shows through.
        window.statusBarColor = 0
        window.navigationBarColor = 0
        // This property exists only from API 29; turning it off stops the system from adding its
        // own contrast scrim over the transparent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        // A light appearance draws dark icons, so the light theme gets dark icons and the dark
        // theme gets light ones.
        WindowCompat.getInsetsController(window, view).apply {
            isAppearanceLightStatusBars = !darkTheme
            isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // The provider sits outside MaterialTheme, so the content can read both the extra colors and
    // MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalCuiColors provides cuiColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = CuiTypography,
            shapes = CuiShapes,
            content = content,
        )
    }
}
