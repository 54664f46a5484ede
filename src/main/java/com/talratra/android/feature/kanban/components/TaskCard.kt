/*
 * Renders one kanban task as a clickable Material 3 card. TaskCard upper-cases the task's run
 * status once, and that value drives everything status-related: the dot colour and its pulse,
 * which activity line appears, whether a progress bar is drawn, and the icon and label that
 * statusIcon and statusDisplay pick for the status row. Colours come from LocalCuiColors and from
 * a dark/light choice made by comparing the theme surface with a fixed token. Rows are stacked top
 * to bottom, and the optional ones are left out entirely when their data is null or blank.
 */
package com.talratra.android.feature.kanban.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.Assistant
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.theme.LocalCuiColors
import com.talratra.android.core.theme.statusColor
import com.talratra.android.data.kanban.TaskItem

// ── Status dot pulse (running tasks) ────────────────────────────────

/**
 * Subtle opacity pulse for the status dot of an in-progress task — a slow
 * "it's alive" cue that complements (does not replace) the progress bar.
 * Non-running tasks return a static, fully-opaque value.
 */
@Composable
private fun statusDotAlpha(isRunning: Boolean): Float {
    // Returning before rememberInfiniteTransition means a task that is not running creates no
    // transition at all, so idle cards pay no per-frame cost. When a task switches to running, the
    // transition is created fresh and starts from the opaque initial value.
    if (!isRunning) return 1f
    val transition = rememberInfiniteTransition(label = "statusPulse")
    // Alpha falls from 1 to 0.3 over 1000 ms and then rises back, so one full pulse takes 2000 ms.
    // The value is read during composition, so the composable that calls this function recomposes
    // on each frame while the pulse runs.
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "statusPulseAlpha",
    )
    // The caller applies this value with copy(alpha = ...), so it scales the status colour's own
    // opacity rather than the whole Box.
    return alpha
}

// ── Card composable ────────────────────────────────────────────────────

@Composable
fun TaskCard(
    task: TaskItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Upper-casing makes every status comparison below case-insensitive; for example, "running"
    // from the data becomes "RUNNING". A null status stays null and falls through to the default
    // branches.
    val statusStr = task.runStatus?.uppercase()
    val isRunning = statusStr == "RUNNING"
    val statusTint = statusColor(statusStr)

    // Derive theme colors from MaterialTheme (adapts to dark/light/system)
    val isDark = MaterialTheme.colorScheme.surface == CuiDark.bgMenu
    // Text colours come from the composition local, while the card background and border below use
    // the isDark decision instead.
    val cui = LocalCuiColors.current
    val textPrimary = cui.textPrimary
    val textSecondary = cui.textSecondary
    val textTertiary = cui.textTertiary
    // 任务卡片使用当前主题的 neoBg* 令牌作为背景与边框。
    val cardBg = if (isDark) CuiDark.neoBgCard else CuiLight.neoBgCard
    val cardBorder = if (isDark) CuiDark.neoBorderCard else CuiLight.neoBorderCard

    // At most one content line: a running step, or an error message on failure.
    val activityText = when {
        // Branch order decides the outcome. A running task with a non-blank step shows that step;
        // a failed task with a non-blank message shows the error. A running task with a blank
        // step, or any other status, yields null, and the activity row is skipped.
        isRunning && !task.currentStep.isNullOrBlank() -> task.currentStep
        statusStr == "FAILED" && !task.errorMessage.isNullOrBlank() -> task.errorMessage
        else -> null
    }
    // A null progress counts as 0, so a running task with null, zero or negative progress shows no
    // bar. Only the pulsing dot then marks it as active.
    val showProgress = isRunning && (task.progress ?: 0) > 0

    // The whole card is the click target. The "board_task_row" test tag is applied to every card
    // regardless of status.
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .testTag("board_task_row"),
        shape = RoundedCornerShape(CuiTokens.Radius.md),
        colors = CardDefaults.cardColors(
            containerColor = cardBg,
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = CuiTokens.Elevation.flat,
        ),
        border = BorderStroke(CuiTokens.Line.regular, cardBorder),
    ) {
        // Each row below adds its own top spacer, so an omitted optional row leaves no extra gap.
        Column(
            modifier = Modifier.padding(horizontal = CuiTokens.Space.s4, vertical = CuiTokens.Space.s3),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Row 1: status dot + task name (bold, full width) + pin indicator ──
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Status dot — running tasks pulse slowly to signal "alive"
                Box(
                    modifier = Modifier
                        .size(CuiTokens.Size.dot)
                        .background(statusTint.copy(alpha = statusDotAlpha(isRunning)), CircleShape),
                )

                // The title after this spacer has weight 1f, so it takes all the width the dot and
                // optional pin leave and ellipsizes. That keeps the pin against the right edge.
                Spacer(Modifier.width(CuiTokens.Space.s2))

                // Task name — semi-bold title with body tracking, 1 line
                Text(
                    text = task.title ?: stringResource(R.string.kanban_untitled),
                    modifier = Modifier.weight(1f),
                    color = textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    letterSpacing = CuiTokens.Type.trackingBody,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.SemiBold,
                    ),
                )

                // Pin badge (right side of name row)
                if (task.pinned) {
                    // The spacer sits inside the pinned branch so an unpinned card has no trailing
                    // gap after the title.
                    Spacer(Modifier.width(CuiTokens.Space.s2))
                    // The icon has no click handler; its test tag only lets tests check that the
                    // pin badge is shown.
                    Icon(
                        imageVector = Icons.Outlined.PushPin,
                        contentDescription = null,
                        modifier = Modifier.size(CuiTokens.Icon.sm).testTag("board_pin_btn"),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }

            // ── Row 2: description, single line ──
            // (the detailed step/error line below carries the activity detail)
            if (!task.summary.isNullOrBlank()) {
                // A null or blank summary drops this row together with its spacer.
                Spacer(Modifier.height(CuiTokens.Space.s2))
                Text(
                    text = task.summary,
                    color = textSecondary,
                    fontSize = CuiTokens.Type.body,
                    lineHeight = CuiTokens.Type.leadingMd,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // ── Row 3: current step (running) or error (failed) — single line ──
            if (activityText != null) {
                Spacer(Modifier.height(CuiTokens.Space.s2))
                // The error colour is used only for FAILED. In every other case activityText can
                // only be a running step, which takes the secondary colour.
                Text(
                    text = activityText,
                    color = if (statusStr == "FAILED") MaterialTheme.colorScheme.error else textSecondary,
                    fontSize = CuiTokens.Type.body,
                    lineHeight = CuiTokens.Type.leadingMd,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // ── Row 4: progress bar (running tasks with progress > 0) ──
            if (showProgress) {
                Spacer(Modifier.height(CuiTokens.Space.s2))
                // Progress is read as a percentage. For example, 45 becomes 0.45, and 150 becomes
                // 1.5, which is clamped to 1. The null fallback cannot trigger here, because
                // showProgress already required a non-null value above 0.
                LinearProgressIndicator(
                    progress = ((task.progress ?: 0) / 100f).coerceIn(0f, 1f),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(CuiTokens.Size.bar)
                        .clip(RoundedCornerShape(CuiTokens.Radius.xs)),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                )
            }

            // ── Row 5: status icon+text + schedule indicator ──
            Spacer(Modifier.height(CuiTokens.Space.s2))
            // The status row is always shown, even when the status is null or unknown.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Status icon
                Icon(
                    imageVector = statusIcon(statusStr),
                    contentDescription = null,
                    modifier = Modifier.size(CuiTokens.Icon.sm),
                    tint = statusTint,
                )
                Spacer(Modifier.width(CuiTokens.Space.s1))
                // A null status is passed as "", which statusDisplay returns unchanged, so the
                // label is empty. statusIcon gets the null itself and falls back to the Schedule
                // icon, the same icon used for PENDING.
                Text(
                    text = statusDisplay(statusStr ?: ""),
                    color = statusTint,
                    fontSize = CuiTokens.Type.caption,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )

                // Schedule indicator
                if (task.hasSchedule) {
                    // The schedule chip appears only when hasSchedule is true and sits directly
                    // after the status label, not at the row's end.
                    Spacer(Modifier.width(CuiTokens.Space.s2))
                    Box(
                        modifier = Modifier
                            .background(
                                MaterialTheme.colorScheme.surfaceVariant,
                                RoundedCornerShape(CuiTokens.Radius.xs),
                            )
                            .padding(horizontal = CuiTokens.Space.s1, vertical = CuiTokens.Space.s1),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Outlined.EventRepeat,
                                contentDescription = null,
                                modifier = Modifier.size(CuiTokens.Size.iconXs),
                                tint = textTertiary,
                            )
                            Spacer(Modifier.width(CuiTokens.Space.s1))
                            Text(
                                text = stringResource(R.string.kanban_sched),
                                color = textTertiary,
                                fontSize = CuiTokens.Type.caption,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }

            // ── Row 6: owning workspace + assistant ──
            Spacer(Modifier.height(CuiTokens.Space.s2))
            // Missing workspace or assistant names are shown as an em dash, so this row always
            // keeps its layout.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Outlined.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(CuiTokens.Icon.sm),
                    tint = textTertiary,
                )
                Spacer(Modifier.width(CuiTokens.Space.s1))
                // The workspace name has weight 1f, so it absorbs the spare width and is
                // ellipsized first. The assistant name keeps its natural width at the right.
                Text(
                    text = task.workspaceName ?: "—",
                    modifier = Modifier.weight(1f),
                    color = textTertiary,
                    fontSize = CuiTokens.Type.caption,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.width(CuiTokens.Space.s2))
                Icon(
                    imageVector = Icons.Outlined.Assistant,
                    contentDescription = null,
                    modifier = Modifier.size(CuiTokens.Icon.sm),
                    tint = textTertiary,
                )
                Spacer(Modifier.width(CuiTokens.Space.s1))
                Text(
                    text = task.assistantName ?: "—",
                    color = textTertiary,
                    fontSize = CuiTokens.Type.caption,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

// ── Helpers ────────────────────────────────────────────────────────────

fun statusIcon(status: String?): ImageVector = when (status) {
    "RUNNING" -> Icons.Outlined.PlayCircleOutline
    "QUEUED" -> Icons.Outlined.HourglassTop
    "CREATING" -> Icons.Outlined.AddCircle
    "COMPLETED" -> Icons.Outlined.CheckCircle
    "WAITING" -> Icons.Outlined.ChatBubbleOutline
    "FAILED" -> Icons.Outlined.ErrorOutline
    "CANCELLED" -> Icons.Outlined.Cancel
    "PENDING" -> Icons.Outlined.Schedule
    else -> Icons.Outlined.Schedule
}

/**
 * The function must be composable because stringResource reads the current resources. Any status
 * outside the eight known values is returned as given, so a new upper-cased status string appears
 * raw and an empty string stays empty.
 */
@androidx.compose.runtime.Composable
fun statusDisplay(status: String): String = when (status) {
    "PENDING" -> stringResource(R.string.status_pending)
    "QUEUED" -> stringResource(R.string.status_queued)
    "CREATING" -> stringResource(R.string.status_creating)
    "RUNNING" -> stringResource(R.string.status_running)
    "WAITING" -> stringResource(R.string.status_waiting)
    "COMPLETED" -> stringResource(R.string.status_completed)
    "FAILED" -> stringResource(R.string.status_failed)
    "CANCELLED" -> stringResource(R.string.status_cancelled)
    else -> status
}
