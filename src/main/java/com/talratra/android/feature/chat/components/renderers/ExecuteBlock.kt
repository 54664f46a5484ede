/*
 * Renders a command execution as a foldable block with a border-coloured line down its left edge.
 * It also holds two helpers the other renderers reuse. ExecuteBlock turns props input and output
 * into text through formatExecuteValue and, once unfolded, shows them through DetailText in
 * monospace. DetailText is the shared small grey paragraph, and formatExecuteValue turns any props
 * value into a string.
 */
package com.talratra.android.feature.chat.components.renderers

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.text.font.FontFamily
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.theme.chatboxColors
import com.talratra.android.data.chat.ChatMessage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Execution of a command: header (props.name or props.semantic_type, status), props.summary, and
 * the folded detail with props.input and props.output.
 */
@Composable
fun ExecuteBlock(msg: ChatMessage, loading: Boolean) {
    // Keyed by uiId so each message keeps its own fold state across recomposition and restore.
    val showDetail = rememberSaveable(msg.uiId, init = ExecuteBlockShowDetailState)
    // Tries name, then semanticType, then blockTitle; a blank value counts as missing at each
    // step.
    val title = msg.name?.takeIf { it.isNotBlank() } ?: msg.semanticType?.takeIf { it.isNotBlank() }
        ?: blockTitle(msg)
    val input = formatExecuteValue(msg.input)
    // Output is read from props by key; a missing key or null props gives null, and so an empty
    // string.
    val output = formatExecuteValue(msg.props?.get("output"))

    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = CuiTokens.Space.s1)
            .drawBehind(ExecuteBlockBorderLine(chatboxColors().borderLight))
            .padding(start = CuiTokens.Space.s2),
    ) {
        BlockHeader(title, msg.status, showDetail, loading, MaterialTheme.colorScheme.onSurfaceVariant)
        msg.summary?.takeIf { it.isNotBlank() }?.let { DetailText(it, monospace = false) }
        AnimatedVisibility(visible = showDetail.value) {
            Column {
                // Input and output are each skipped when blank, so an unfolded block with neither
                // shows nothing under the header.
                if (input.isNotBlank()) DetailText(input, monospace = true)
                if (output.isNotBlank()) DetailText(output, monospace = true)
            }
        }
    }
}

/**
 * Both paddings are s1; monospace = false passes a null fontFamily, which keeps the style's own
 * font.
 */
@Composable
internal fun DetailText(text: String, monospace: Boolean) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = CuiTokens.Space.s1, vertical = CuiTokens.Space.s1),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontFamily = if (monospace) FontFamily.Monospace else null,
    )
}

/**
 * Text for a props value: null gives "", a string itself, maps and lists indented JSON, and a
 * number without a trailing ".0" (JSON numbers arrive as Double, so 3.0 shows as 3).
 */
internal fun formatExecuteValue(value: Any?): String = when (value) {
    // Maps and lists are wrapped as org.json values and printed with two spaces per nesting level;
    // any type not matched here falls back to toString.
    null -> ""
    is String -> value
    is Map<*, *> -> JSONObject(value).toString(2)
    is List<*> -> JSONArray(value).toString(2)
    is Number -> JSONObject.numberToString(value)
    else -> value.toString()
}
