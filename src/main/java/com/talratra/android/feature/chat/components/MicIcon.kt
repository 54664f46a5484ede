/*
 * Draws the filled sound-wave icon with a localized description at the medium token size, sharing
 * size and default tint with the keyboard icon.
 */
package com.talratra.android.feature.chat.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens

/**
 * Has no parameters, so size and tint change only through the theme tokens or the parent's content
 * color.
 */
@Composable
fun MicIcon() {
    // 麦克风（语音）入口的声波图标。
    Icon(
        Icons.Filled.GraphicEq,
        contentDescription = stringResource(R.string.label_mic),
        modifier = Modifier.size(CuiTokens.Icon.md),
    )
}
