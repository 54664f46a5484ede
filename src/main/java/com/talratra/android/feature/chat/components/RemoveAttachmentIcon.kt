/*
 * Draws a filled close icon labelled for removing an attachment; unlike the other icons here it
 * uses its own size token and sets a fixed tint.
 */
package com.talratra.android.feature.chat.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens

@Composable
fun RemoveAttachmentIcon() {
    // The tint comes from the theme's onSurfaceVariant, so it ignores the parent content color and
    // follows the active color scheme.
    Icon(
        Icons.Filled.Close,
        contentDescription = stringResource(R.string.btn_remove_attachment),
        modifier = Modifier.size(CuiTokens.Size.closeIcon),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
