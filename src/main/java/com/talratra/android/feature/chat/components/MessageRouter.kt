/*
 * Picks the composable that draws one chat message based on the message's type string. It forwards
 * the loading flag and the callbacks only to the renderers that accept them, and it keeps no state
 * of its own.
 */
package com.talratra.android.feature.chat.components

import androidx.compose.runtime.Composable
import com.talratra.android.data.chat.ChatMessage
import com.talratra.android.feature.chat.components.renderers.ActionBlock
import com.talratra.android.feature.chat.components.renderers.AgentBlock
import com.talratra.android.feature.chat.components.renderers.AudioBlock
import com.talratra.android.feature.chat.components.renderers.CustomBlock
import com.talratra.android.feature.chat.components.renderers.ErrorBlock
import com.talratra.android.feature.chat.components.renderers.ExecuteBlock
import com.talratra.android.feature.chat.components.renderers.ImageBlock
import com.talratra.android.feature.chat.components.renderers.JobBlock
import com.talratra.android.feature.chat.components.renderers.LoadingBlock
import com.talratra.android.feature.chat.components.renderers.PlanBlock
import com.talratra.android.feature.chat.components.renderers.QuestionBlock
import com.talratra.android.feature.chat.components.renderers.TextBlock
import com.talratra.android.feature.chat.components.renderers.ThinkingBlock
import com.talratra.android.feature.chat.components.renderers.TodoBlock
import com.talratra.android.feature.chat.components.renderers.ToolCallBlock
import com.talratra.android.feature.chat.components.renderers.VideoBlock

@Composable
fun MessageRouter(
    msg: ChatMessage,
    loading: Boolean = false,
    onSubmitAnswer: ((String) -> Unit)? = null,
    onOpenWorkspace: ((WorkspaceRef) -> Unit)? = null,
) {
    // Matching uses exact, case-sensitive strings, so "Text" falls to the else branch and renders
    // as CustomBlock. The "event" type draws nothing, and any unlisted or new type is rendered by
    // CustomBlock.
    when (msg.type) {
        "text" -> TextBlock(msg, onOpenWorkspace)
        "thinking" -> ThinkingBlock(msg, loading)
        "action" -> ActionBlock(msg)
        "execute" -> ExecuteBlock(msg, loading)
        "todo" -> TodoBlock(msg, loading)
        "loading" -> LoadingBlock(msg)
        "error" -> ErrorBlock(msg)
        "question" -> QuestionBlock(msg, loading, onSubmitAnswer)
        "tool_call" -> ToolCallBlock(msg, loading)
        "agent" -> AgentBlock(msg, loading, onSubmitAnswer)
        "image" -> ImageBlock(msg)
        "audio" -> AudioBlock(msg)
        "video" -> VideoBlock(msg)
        "plan" -> PlanBlock(msg, loading)
        "job" -> JobBlock(msg, loading)
        "event" -> Unit
        else -> CustomBlock(msg)
    }
}
