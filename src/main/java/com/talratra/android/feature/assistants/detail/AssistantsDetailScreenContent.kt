package com.talratra.android.feature.assistants.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens

/**
 * Because the lambda lives in an object, it is created once and every use gets the same instance.
 * The suppression covers the member's redundant visibility modifier.
 */
@Suppress("RedundantVisibilityModifier")
internal object AssistantsDetailScreenContent {
    // Content of the "start chat" button: icon, gap and label.
    internal val startChatButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ChatBubbleOutline,
            contentDescription = null,
            modifier = Modifier.size(CuiTokens.Icon.md),
        )
        Spacer(
            modifier = Modifier.width(CuiTokens.Space.s2),
        )
        Text(
            text = stringResource(R.string.assistant_detail_start_chat),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
