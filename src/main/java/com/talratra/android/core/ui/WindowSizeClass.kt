/*
 * Classifies the screen width from the current configuration into three size buckets.
 */
package com.talratra.android.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

enum class WindowSizeClass { COMPACT, MEDIUM, EXPANDED }

@Composable
fun rememberWindowSizeClass(): WindowSizeClass {
    val width = LocalConfiguration.current.screenWidthDp
    // Each bound is exclusive, so 600 dp gives MEDIUM and 840 dp gives EXPANDED.
    return when {
        width < 600 -> WindowSizeClass.COMPACT
        width < 840 -> WindowSizeClass.MEDIUM
        else -> WindowSizeClass.EXPANDED
    }
}
