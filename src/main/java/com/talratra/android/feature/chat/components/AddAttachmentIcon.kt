/*
 * Draws a filled plus icon with a localized content description for screen readers, sized by the
 * shared medium icon token.
 */
package com.talratra.android.feature.chat.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens

@Composable
fun AddAttachmentIcon() {
    // No tint is passed, so the icon takes the content color of its parent.
    Icon(
        Icons.Filled.Add,
        contentDescription = stringResource(R.string.btn_add_attachment),
        modifier = Modifier.size(CuiTokens.Icon.md),
    )
}
