/*
 * Draws one kanban lane: a header row with an optional tinted icon, the upper-cased column name
 * and a badge with the task count, then a lazily built list of task cards below it. All colours
 * come from the Cui theme objects, and light or dark is worked out by comparing the Material
 * surface colour with a known dark-theme value. The caller supplies the column, the task list it
 * has already chosen and the click callbacks. The header tap goes to onHeaderClick, and each card
 * tap goes to onTaskClick with that card's task.
 */
package com.talratra.android.feature.kanban.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.theme.LocalCuiColors
import com.talratra.android.core.theme.parseHexColor
import com.talratra.android.core.ui.components.MaterialIconMapper
import com.talratra.android.data.kanban.BoardColumn
import com.talratra.android.data.kanban.TaskItem

/**
 * One kanban lane.
 *
 * Column header: a row with the (optional) column icon tinted with
 * the column colour, the name in uppercase with caption type + tracking
 * and the secondary text colour, and a trailing badge that shows the
 * task count.
 *
 * Tapping the header fires [onHeaderClick]. Pass `null` to disable tap behaviour.
 */
@Composable
internal fun KanbanColumnView(
    column: BoardColumn,
    tasks: List<TaskItem>,
    onTaskClick: (TaskItem) -> Unit,
    modifier: Modifier = Modifier,
    onHeaderClick: (() -> Unit)? = null,
) {
    // Dark mode counts only when the surface colour equals CuiDark.bgMenu exactly, so any other
    // surface, including a custom dark one, gets the light badge background.
    val isDark = MaterialTheme.colorScheme.surface == CuiDark.bgMenu
    val cui = LocalCuiColors.current
    val textSecondary = cui.textSecondary
    val textMuted = cui.textMuted
    // Used only as the background of the count badge.
    val fieldBg = if (isDark) CuiDark.bgHover else CuiLight.bgHover

    // The caller's modifier comes first and the fixed height and padding follow it, so the padding
    // sits inside whatever size the caller sets, and the LazyColumn fills the height that remains.
    Column(
        modifier =
            modifier
                .fillMaxHeight()
                .padding(horizontal = CuiTokens.Space.s1, vertical = CuiTokens.Space.s1)
                .testTag("board_column_view"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Column header — icon + name + task-count badge.
        // Tapping anywhere on the header invokes onHeaderClick.
        val headerInteraction = remember { MutableInteractionSource() }
        // With indication null there is no ripple. When onHeaderClick is null, enabled is false,
        // so the row has no click action. Merging descendants makes the icon, name and badge one
        // accessibility node.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = CuiTokens.Space.s2, vertical = CuiTokens.Space.s2)
                    .testTag("board_column_header")
                    .clickable(
                        interactionSource = headerInteraction,
                        indication = null,
                        enabled = onHeaderClick != null,
                    ) { onHeaderClick?.invoke() }
                    .semantics(mergeDescendants = true) {},
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No icon and no spacer are drawn when column.icon is null or the mapper gives back
            // null for that name.
            val iconVector = column.icon?.let { MaterialIconMapper.icon(it) }
            if (iconVector != null) {
                // If the column colour is missing or cannot be parsed, the icon uses the secondary
                // text colour.
                val tint = parseHexColor(column.color) ?: textSecondary
                Icon(
                    imageVector = iconVector,
                    contentDescription = null,
                    modifier = Modifier.size(CuiTokens.Icon.sm),
                    tint = tint,
                )
                Spacer(modifier = Modifier.width(CuiTokens.Space.s2))
            }
            // weight(1f) gives the name all the width the icon and badge leave free, which pins
            // the badge to the end of the row. A long name is cut to one line with an ellipsis.
            Text(
                text = column.name.uppercase(),
                color = textSecondary,
                fontSize = CuiTokens.Type.caption,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = CuiTokens.Type.tracking,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(modifier = Modifier.width(CuiTokens.Space.s2))
            Box(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(CuiTokens.Radius.md))
                        .background(fieldBg)
                        .padding(horizontal = CuiTokens.Space.s2, vertical = CuiTokens.Space.s1),
            ) {
                // The count is the size of the list the caller passed in, so any filtering done
                // before this call also changes the badge.
                Text(
                    text = tasks.size.toString(),
                    color = textMuted,
                    fontSize = CuiTokens.Type.meta,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        // Card list.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = CuiTokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
        ) {
            // Items are keyed by chatId, which keeps each card's state when the list is reordered.
            // LazyColumn throws if two tasks in this list share a chatId, so those ids must be
            // unique.
            items(tasks, key = { it.chatId }) { task ->
                TaskCard(task = task, onClick = { onTaskClick(task) })
            }
        }
    }
}
