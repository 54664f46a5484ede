/*
 * Draws a filled keyboard icon with a localized content description, sized by the shared medium
 * icon token and tinted by the surrounding content color.
 */
package com.talratra.android.feature.chat.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens

/**
 * Takes no modifier, so callers cannot change its size or padding.
 */
@Composable
fun KeyboardIcon() {
    // 切回键盘输入的键盘图标。
    Icon(
        Icons.Filled.Keyboard,
        contentDescription = stringResource(R.string.label_keyboard),
        modifier = Modifier.size(CuiTokens.Icon.md),
    )
}
