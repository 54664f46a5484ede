/*
 * Draws a filled stop square with a localized description at the small icon token size, the same
 * size the send icon uses.
 */
package com.talratra.android.feature.chat.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens

@Composable
fun StopIcon() {
    // No tint is given, so it takes the parent's content color.
    Icon(
        Icons.Filled.Stop, contentDescription = stringResource(R.string.btn_stop),
        modifier = Modifier.size(CuiTokens.Icon.sm),
    )
}
