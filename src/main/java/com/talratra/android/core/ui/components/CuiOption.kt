package com.talratra.android.core.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** Selectable option with an optional icon and group. */
data class CuiOption<T>(
    val value: T,
    val label: String,
    val selected: Boolean = false,
    val enabled: Boolean = true,
    val icon: ImageVector? = null,
    val group: String? = null,
    val description: String? = null,
)
