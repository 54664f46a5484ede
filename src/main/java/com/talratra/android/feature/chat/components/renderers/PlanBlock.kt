/*
 * Renders a plan as a header in the plan colour over markdown content that appears when unfolded;
 * it draws no side line.
 */
package com.talratra.android.feature.chat.components.renderers

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.data.chat.ChatMessage
import com.talratra.android.feature.chat.components.MarkdownText

/**
 * A plan: header (props.name, status) in the plan colour and the folded markdown of
 * props.content.
 */
@Composable
fun PlanBlock(msg: ChatMessage, loading: Boolean) {
    // Starts folded and is saved per uiId.
    val expanded = rememberSaveable(msg.uiId) { mutableStateOf(false) }
    val content = msg.content.orEmpty()

    Column(Modifier.fillMaxWidth().padding(vertical = CuiTokens.Space.s1)) {
        BlockHeader(blockTitle(msg), msg.status, expanded, loading, themed(CuiDark.msgPlan, CuiLight.msgPlan))
        // Blank content keeps the body hidden even when the state is unfolded, so the chevron can
        // turn while nothing opens.
        AnimatedVisibility(visible = expanded.value && content.isNotBlank()) {
            // Indented by s5 from the start, further than the header's s1 padding.
            MarkdownText(text = content, modifier = Modifier.padding(start = CuiTokens.Space.s5))
        }
    }
}
