/*
 * Draws the paper-plane vector with a localized send description at the small icon token size.
 */
package com.talratra.android.feature.chat.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens

@Composable
fun SendIcon() {
    // PaperPlaneTiltIcon resolves from this same package, as no import brings it in.
    Icon(
        PaperPlaneTiltIcon,
        contentDescription = stringResource(R.string.btn_send),
        modifier = Modifier.size(CuiTokens.Icon.sm),
    )
}
