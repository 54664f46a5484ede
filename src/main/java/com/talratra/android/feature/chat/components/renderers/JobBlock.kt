/*
 * Renders a background job as a foldable block with a job-coloured line down its left edge and an
 * optional progress bar under the header. The bar stays visible while folded. Only the summary,
 * shown through DetailText, and the markdown content sit in the folding part.
 */
package com.talratra.android.feature.chat.components.renderers

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.data.chat.ChatMessage
import com.talratra.android.feature.chat.components.MarkdownText

/**
 * A background job: header (props.name, status), a bar for props.progress (0–100) and the folded
 * detail with props.summary and props.content.
 */
@Composable
fun JobBlock(msg: ChatMessage, loading: Boolean) {
    // One colour for the line, the header and the bar.
    val msgJob = themed(CuiDark.msgJob, CuiLight.msgJob)
    val showDetail = rememberSaveable(msg.uiId, init = JobBlockShowDetailState)
    // Any numeric type is accepted; a missing or non-numeric progress gives null and hides the
    // bar.
    val progress = (msg.props?.get("progress") as? Number)?.toFloat()

    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = CuiTokens.Space.s1)
            .drawBehind(JobBlockLine(msgJob))
            .padding(start = CuiTokens.Space.s2),
    ) {
        BlockHeader(blockTitle(msg), msg.status, showDetail, loading, msgJob)
        if (progress != null) {
            // Scaled from 0–100 to 0–1 and clamped: 45 gives 0.45, 150 gives 1 and -5 gives 0.
            LinearProgressIndicator(
                progress = (progress / 100f).coerceIn(0f, 1f),
                modifier = Modifier.fillMaxWidth().padding(horizontal = CuiTokens.Space.s1),
                color = msgJob,
            )
        }
        AnimatedVisibility(visible = showDetail.value) {
            Column {
                // The summary here is hidden while folded, where ExecuteBlock and AgentBlock show
                // it above the fold.
                msg.summary?.takeIf { it.isNotBlank() }?.let { DetailText(it, monospace = false) }
                msg.content?.takeIf { it.isNotBlank() }?.let {
                    MarkdownText(text = it, modifier = Modifier.padding(horizontal = CuiTokens.Space.s1))
                }
            }
        }
    }
}
