/*
 * Renders a tool-call message as a header, an optional plain-text summary and a foldable section
 * holding the arguments and result. The fold state is saved per message uiId, so it survives
 * recreation, and it starts closed. Arguments and result each get their own height-capped,
 * scrollable box through CollapseBox.
 */
package com.talratra.android.feature.chat.components.renderers

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.data.chat.ChatMessage

/**
 * A tool call: header (props.tool, else props.name; status), props.summary, and the folded detail
 * with the arguments and the result, each cut to a scrollable box.
 */
@Composable
fun ToolCallBlock(msg: ChatMessage, loading: Boolean) {
    // Keyed by uiId and folded at first, like CustomBlock.
    val expanded = rememberSaveable(msg.uiId) { mutableStateOf(false) }
    // A null or blank toolName falls back to blockTitle(msg).
    val title = msg.toolName?.takeIf { it.isNotBlank() } ?: blockTitle(msg)
    // Null arguments become empty, so the blank check below drops that box.
    val arguments = msg.arguments.orEmpty()
    val result = formatExecuteValue(msg.props?.get("result"))

    Column(Modifier.fillMaxWidth().padding(vertical = CuiTokens.Space.s1)) {
        BlockHeader(title, msg.status, expanded, loading, MaterialTheme.colorScheme.primary)
        msg.summary?.takeIf { it.isNotBlank() }?.let { DetailText(it, monospace = false) }
        // If arguments and result are both blank, expanding shows an empty column.
        AnimatedVisibility(visible = expanded.value) {
            Column {
                if (arguments.isNotBlank()) CollapseBox(arguments)
                if (result.isNotBlank()) CollapseBox(result)
            }
        }
    }
}

@Composable
private fun CollapseBox(text: String) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = CuiTokens.Space.s3, top = CuiTokens.Space.s1),
        shape = RoundedCornerShape(CuiTokens.Radius.sm),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
    ) {
        // The height cap comes before verticalScroll, so it bounds the viewport and longer text
        // scrolls inside it. Padding after the scroll sits inside the scrolled content.
        Column(
            Modifier
                .heightIn(max = CuiTokens.Size.collapseMax)
                .verticalScroll(rememberScrollState())
                .padding(CuiTokens.Space.s1),
        ) {
            DetailText(text, monospace = true)
        }
    }
}
