package com.talratra.android.feature.chat.components.renderers

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.data.chat.ChatMessage

/**
 * A todo list from props.todos: header with the count of completed items, and the items, shown
 * until folded.
 */
@Composable
fun TodoBlock(msg: ChatMessage, loading: Boolean) {
    // One colour for the line, the header and the non-pending icons.
    val msgTodo = themed(CuiDark.msgTodo, CuiLight.msgTodo)
    // Saved per uiId, so folding survives recomposition and restore.
    val showDetail = rememberSaveable(msg.uiId, init = TodoBlockShowDetailState)
    val items = parseTodoItems(msg.props?.get("todos"))
    // Only the exact string "completed" counts; "in_progress" and any other status do not.
    val done = items.count { it.status == "completed" }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = CuiTokens.Space.s1)
            .drawBehind(TodoBlockLine(msgTodo))
            .padding(start = CuiTokens.Space.s2),
    ) {
        // The status slot shows the count instead of msg.status, for example "2/5"; an empty list
        // shows "0/0".
        BlockHeader(blockTitle(msg), "$done/${items.size}", showDetail, loading, msgTodo)
        AnimatedVisibility(visible = showDetail.value) {
            Column(verticalArrangement = Arrangement.spacedBy(CuiTokens.Space.s1)) {
                // Keyed by item id; an item without an id is keyed by its index, so its key shifts
                // when earlier items are removed.
                items.forEach { item -> key(item.id) { TodoRow(item, msgTodo) } }
            }
        }
    }
}

@Composable
private fun TodoRow(item: TodoItem, msgTodo: androidx.compose.ui.graphics.Color) {
    // Grey marks pending icons and completed text.
    val grey = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = Modifier.padding(horizontal = CuiTokens.Space.s1),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
    ) {
        Icon(
            imageVector = when (item.status) {
                "completed" -> Icons.Filled.CheckCircle
                "in_progress" -> Icons.Filled.RadioButtonChecked
                else -> Icons.Filled.RadioButtonUnchecked
            },
            contentDescription = item.status,
            modifier = Modifier.size(CuiTokens.Icon.sm),
            tint = if (item.status == "pending") grey else msgTodo,
        )
        // Completed text is greyed; every other status uses onSurface.
        Text(
            text = item.content,
            style = MaterialTheme.typography.bodySmall,
            color = if (item.status == "completed") grey else MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Items that are not maps or have no string content are dropped; a missing id becomes the item's
 * index and a missing status "pending".
 */
internal fun parseTodoItems(raw: Any?): List<TodoItem> =
    (raw as? List<*>).orEmpty().mapIndexedNotNull { index, item ->
        val m = item as? Map<*, *> ?: return@mapIndexedNotNull null
        // Content is required. A non-string id or status falls back like a missing one. The index
        // counts dropped items too, so an item at position 2 without an id gets "2" even if an
        // earlier item was dropped.
        val content = m["content"] as? String ?: return@mapIndexedNotNull null
        TodoItem(
            id = m["id"] as? String ?: index.toString(),
            content = content,
            status = m["status"] as? String ?: "pending",
        )
    }
