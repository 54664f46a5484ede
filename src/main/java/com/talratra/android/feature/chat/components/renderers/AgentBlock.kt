/*
 * Renders a sub-agent message as a foldable block with a coloured line down its left edge, and
 * nests the agent's own messages inside it as foldable rows. AgentBlock builds the title, input
 * text and child list from the message. It then hands the title, status, a saved fold state and
 * the agent colour to BlockHeader. Each child row keeps its own fold state and passes the child to
 * MessageRouter. The loading flag and answer callback are passed unchanged down to every child
 * row.
 */
package com.talratra.android.feature.chat.components.renderers

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.data.chat.ChatMessage
import com.talratra.android.feature.chat.components.MessageRouter

/**
 * A sub-agent: header (props.subagent_type in title case, else props.name; status),
 * props.summary, and the folded detail with props.input and the agent's own messages
 * (msg.children), each a foldable row that renders the message through [MessageRouter].
 */
@Composable
fun AgentBlock(msg: ChatMessage, loading: Boolean, onSubmitAnswer: ((String) -> Unit)?) {
    // Chosen by background luminance through themed; this one colour tints the header, the outer
    // line and the line beside the children.
    val msgAgent = themed(CuiDark.msgAgent, CuiLight.msgAgent)
    // Keyed by uiId, so each message keeps its own fold state across recomposition and saved-state
    // restore, and a different uiId starts from fresh state.
    val showDetail = rememberSaveable(msg.uiId, init = AgentBlockShowDetailState)
    // "general-purpose" gives "General Purpose".
    val title = msg.subagentType?.split('_', '-', ' ')?.filter { it.isNotEmpty() }
        ?.joinToString(" ", transform = TitleCaseFirstLetter)?.takeIf { it.isNotBlank() }
        ?: blockTitle(msg)
    // Input may be any props value; formatExecuteValue turns null into an empty string, which
    // hides the input text below.
    val input = formatExecuteValue(msg.input)
    // A null children list counts as no children, so the nested column is skipped.
    val children = msg.children.orEmpty()

    // The vertical padding comes before drawBehind, so the line spans only the inner height and
    // leaves the gap between blocks clear; the start padding after it moves the content off the
    // line.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = CuiTokens.Space.s1)
            .drawBehind(AgentBlockLine(msgAgent))
            .padding(start = CuiTokens.Space.s2),
    ) {
        BlockHeader(title, msg.status, showDetail, loading, msgAgent)
        // The summary shows even while folded, but only when it is not blank.
        msg.summary?.takeIf { it.isNotBlank() }?.let { DetailText(it, monospace = false) }
        AnimatedVisibility(visible = showDetail.value) {
            Column {
                if (input.isNotBlank()) DetailText(input, monospace = false)
                if (children.isNotEmpty()) {
                    // The children get their own line, indented by s2 from the outer one.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = CuiTokens.Space.s2)
                            .drawBehind(AgentChildrenLine(msgAgent))
                            .padding(start = CuiTokens.Space.s2),
                    ) {
                        // Keying by messageId keeps each row's remembered state with its message
                        // when children are added, removed or reordered.
                        children.forEach { child -> key(child.messageId) { AgentChildRow(child, loading, onSubmitAnswer) } }
                    }
                }
            }
        }
    }
}

/**
 * One of the agent's messages: a header named by its tool, else its type, in Pascal case
 * ("tool_call" gives "ToolCall"), over the folded message.
 */
@Composable
private fun AgentChildRow(child: ChatMessage, loading: Boolean, onSubmitAnswer: ((String) -> Unit)?) {
    // Keyed by the child's messageId, where the outer block keys by uiId.
    val showDetail = rememberSaveable(child.messageId, init = AgentChildRowShowDetailState)
    // Only underscores split words here, where the outer title also splits on hyphens and spaces;
    // a null or blank toolName falls back to type.
    val label = (child.toolName?.takeIf { it.isNotBlank() } ?: child.type)
        .split('_').joinToString("", transform = PascalCaseFirstLetter)
    Column(Modifier.fillMaxWidth()) {
        // The child header always uses the agent colour, whatever the child's own kind.
        BlockHeader(label, child.status, showDetail, loading, themed(CuiDark.msgAgent, CuiLight.msgAgent))
        AnimatedVisibility(visible = showDetail.value) {
            // The child's full rendering is composed only while its row is unfolded.
            MessageRouter(child, loading = loading, onSubmitAnswer = onSubmitAnswer)
        }
    }
}
