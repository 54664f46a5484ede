/*
 * Renders the detail view of a kanban task with Jetpack Compose. TaskDetailScreen collects the
 * view model's state, starts a load keyed on the board and chat ids, and then shows a spinner, an
 * error message or TaskDetailPanel. The panel shows a top bar and a three-tab row whose selection
 * is held in local remembered state. The overview tab lays out task fields through DetailRow,
 * while the config and log tabs show fixed string resources. A null task shows an empty-selection
 * message instead of the tabs.
 */
package com.talratra.android.feature.kanban.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.ui.components.CuiHeaderAction
import com.talratra.android.core.ui.components.CuiTopAppBar
import com.talratra.android.data.kanban.TaskItem

@Composable
fun TaskDetailPanel(
    task: TaskItem?,
    onBack: () -> Unit,
    onOpenChat: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // A null task shows a prompt to pick a task and returns early, so no top bar, tab row or tab
    // state is created for it.
    if (task == null) {
        Box(modifier = modifier.fillMaxSize().padding(CuiTokens.Space.s8)) {
            Text(stringResource(R.string.empty_select_task), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    Column(modifier) {
        // The title falls back to a generic string when the task has none, and the chat action is
        // added only when a callback is supplied.
        CuiTopAppBar(
            title = task.title ?: stringResource(R.string.title_task_detail),
            onBack = onBack,
            actions = {
                if (onOpenChat != null) CuiHeaderAction(Icons.Filled.Chat, stringResource(R.string.btn_open_chat), onOpenChat)
            },
        )
        // The selected tab is remembered without a key on the task, so passing a different task to
        // the same panel keeps the current tab rather than resetting to the overview.
        var tabIndex by remember { mutableIntStateOf(0) }
        TabRow(selectedTabIndex = tabIndex) {
            Tab(selected = tabIndex == 0, onClick = { tabIndex = 0 }, text = { Text(stringResource(R.string.tab_overview)) })
            Tab(selected = tabIndex == 1, onClick = { tabIndex = 1 }, text = { Text(stringResource(R.string.tab_config)) })
            Tab(selected = tabIndex == 2, onClick = { tabIndex = 2 }, text = { Text(stringResource(R.string.tab_log)) })
        }
        // These indices must match the order of the Tab calls above, and any other value renders
        // no tab content.
        when (tabIndex) {
            0 -> TaskOverviewTab(task)
            1 -> TaskConfigTab(task)
            2 -> TaskLogsTab(task)
        }
    }
}

@Composable
fun TaskOverviewTab(task: TaskItem) {
    Column(
        modifier = Modifier.padding(CuiTokens.Space.s4),
        verticalArrangement = Arrangement.spacedBy(CuiTokens.Space.s3),
    ) {
        // Missing fields show "-" so that every row keeps its label and the layout stays the same
        // from task to task.
        DetailRow(stringResource(R.string.detail_status), task.runStatus ?: "-")
        // A null progress reads as 0 and shows "0%". The value is not clamped, so 150 shows
        // "150%".
        DetailRow(stringResource(R.string.detail_progress), "${task.progress ?: 0}%")
        DetailRow(stringResource(R.string.detail_priority), task.priority ?: "-")
        DetailRow(stringResource(R.string.detail_ai_expert), task.assistantName ?: "-")
        DetailRow(stringResource(R.string.detail_workspace), task.workspaceName ?: "-")
        DetailRow(stringResource(R.string.detail_computer), task.computerId ?: "-")
        val tags = task.tags
        // The tags row is left out when tags are null or empty. Otherwise the tags are
        // comma-joined, so ["a", "b"] shows "a, b".
        if (!tags.isNullOrEmpty()) DetailRow(stringResource(R.string.detail_tags), tags.joinToString(", "))
        val err = task.errorMessage
        // The error block appears whenever errorMessage is non-null, so even an empty string draws
        // the error-coloured surface.
        if (err != null) {
            Surface(color = MaterialTheme.colorScheme.errorContainer) {
                Text(err, modifier = Modifier.padding(CuiTokens.Space.s3))
            }
        }
        val instr = task.instruction
        // The instruction heading and body appear together, and only when an instruction is
        // present.
        if (instr != null) {
            Text(stringResource(R.string.detail_instruction), style = MaterialTheme.typography.titleSmall)
            Text(instr, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun TaskConfigTab(task: TaskItem) {
    Column(modifier = Modifier.padding(CuiTokens.Space.s4)) {
        Text(stringResource(R.string.detail_run_config), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(CuiTokens.Space.s4))
        Text(
            stringResource(R.string.empty_config_loading),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
fun TaskLogsTab(task: TaskItem) {
    Box(Modifier.fillMaxSize().padding(CuiTokens.Space.s4)) {
        Text(stringResource(R.string.empty_log_loading), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun DetailRow(label: String, value: String) {
    // SpaceBetween across the full width pins the label to the left edge and the value to the
    // right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun TaskDetailScreen(
    boardId: String,
    chatId: String,
    onBack: () -> Unit,
    onOpenChat: () -> Unit,
    viewModel: TaskDetailViewModel = hiltViewModel(),
) {
    // Each new state the view model emits triggers a recomposition of the branch below.
    val state by viewModel.state.collectAsState()

    // The load runs once per distinct boardId and chatId pair, not on every recomposition. If
    // either key changes, the running effect is cancelled and restarted with the new ids.
    LaunchedEffect(boardId, chatId) {
        viewModel.load(boardId, chatId)
    }

    when {
        // Loading is checked first, so a state that is both loading and failed shows the spinner,
        // and an error hides any task.
        state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        state.error != null -> Box(
            Modifier.fillMaxSize().padding(CuiTokens.Space.s8),
            contentAlignment = Alignment.Center,
        ) {
            // state is a delegated property, so the null check above does not smart-cast error,
            // and the elvis operator only satisfies the type.
            Text(state.error ?: "", color = MaterialTheme.colorScheme.error)
        }
        else -> TaskDetailPanel(
            task = state.task,
            onBack = onBack,
            onOpenChat = onOpenChat,
        )
    }
}
