/*
 * BoardScreen shows one kanban board from BoardViewModel state. It asks the view model to load
 * whenever boardId changes, then picks one of five views: a spinner, a full-screen error, an empty
 * placeholder, a column pager with page dots on compact windows, or a scrolling row of columns
 * beside a task-detail pane on any other size class. Pager moves are streamed to
 * BoardColumnPageCollector, and a saved column is restored once on compact screens. Local flags
 * open the board switcher and create-task sheets, which draw over the Scaffold.
 * BoardSwitcherTrigger, EmptyBoard and createTaskIconContent supply the title, the empty state and
 * the add icon.
 */
package com.talratra.android.feature.kanban.board

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.theme.chatboxColors
import com.talratra.android.core.ui.WindowSizeClass
import com.talratra.android.core.ui.components.CuiTopAppBar
import com.talratra.android.core.ui.components.MaterialIconMapper
import com.talratra.android.data.kanban.Board
import com.talratra.android.data.kanban.TaskItem
import com.talratra.android.feature.kanban.components.BoardSwitcherSheet
import com.talratra.android.feature.kanban.components.CreateTaskSheet
import com.talratra.android.feature.kanban.components.KanbanColumnView
import com.talratra.android.feature.kanban.detail.TaskDetailPanel
import com.talratra.android.feature.kanban.detail.TaskDetailScreen
import kotlinx.coroutines.flow.distinctUntilChanged
import java.util.UUID

/**
 * Board page. Top bar shows the board switcher trigger + "new task" shortcut; below it either
 * the horizontal column list with the picked task's detail beside it (medium / expanded windows)
 * or a column pager (compact).
 */
@Composable
fun BoardScreen(
    windowSizeClass: WindowSizeClass,
    boardId: String?,
    selectedTaskId: String?,
    onTaskClick: (TaskItem) -> Unit,
    onBack: (() -> Unit)?,
    onCreateTask: (chatId: String, assistantId: String, modelId: String?, workspaceId: String?, columnId: String?) -> Unit = { _, _, _, _, _ -> },
    viewModel: BoardViewModel = hiltViewModel(),
) {
    // The State object is kept as well as the delegated value, because it is passed to the page
    // collector, which can then read the current state rather than one captured at this
    // composition.
    val stateState = viewModel.state.collectAsState()
    val state by stateState
    val scope = rememberCoroutineScope()
    // Both sheet flags use plain remember, so they last across recompositions but reset on a
    // configuration change.
    var switcherOpen by remember { mutableStateOf(false) }
    var createTaskOpen by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on boardId, so a changed id cancels any running load call and starts a new one, null
    // included.
    LaunchedEffect(boardId) { viewModel.load(boardId) }

    val board = state.board
    // Columns are re-sorted on each recomposition; positions 2, 0, 1 give the order of the second,
    // third and first column in the list. No board gives an empty list.
    val columns = state.board?.columns?.sortedBy { it.position } ?: emptyList()
    // Only COMPACT uses the pager; every other size class falls into the side-by-side layout.
    val isNarrow = windowSizeClass == WindowSizeClass.COMPACT
    // Wide windows show the detail of the task picked on the board beside it; a new board clears
    // the pick.
    var selectedChatId by remember(selectedTaskId, state.currentBoardId) { mutableStateOf(selectedTaskId) }

    // With a board on screen an error (its tasks failed to load, or a new board failed) shows in
    // the snackbar and the board stays.
    LaunchedEffect(state.error, board != null) {
        // The error is copied to a local so the null check smart-casts. Because the keys are the
        // error and the board's presence, a given message shows once per change, and shows again
        // if a board appears while the same error stands.
        val error = state.error
        // Without a board the error is drawn full-screen by the second branch of the when below,
        // so the snackbar is skipped.
        if (error != null && board != null) snackbarHostState.showSnackbar(error)
    }

    // pageCount is a lambda reading columns.size, so the pager follows changes in the column
    // count.
    val pagerState = rememberPagerState(pageCount = { columns.size })
    // Clamp the page so indexing stays in bounds.
    val safePagerPage = pagerState.currentPage.coerceIn(0, (columns.size - 1).coerceAtLeast(0))
    // Example: with four columns on page 3, a reload to two columns gives page 1; with zero
    // columns the range is 0..0, getOrNull returns null and currentColumnId is null.
    val currentColumnId = columns.getOrNull(safePagerPage)?.columnId

    // The effect restarts when the column count or board id changes, so the collector is rebuilt
    // with the current columns. snapshotFlow emits the current page first and then each change,
    // and distinctUntilChanged drops repeats.
    LaunchedEffect(pagerState, columns.size, state.board?.boardId) {
        snapshotFlow { pagerState.currentPage }
            .distinctUntilChanged()
            .collect(BoardColumnPageCollector(columns, stateState, viewModel))
    }

    // Compact-mode restoration only: jump pager to the saved column, then clear this UI-only state.
    LaunchedEffect(state.board?.boardId, state.restoreColumnId, columns.size) {
        // The target is a column id. For example, "b" among columns a, b, c scrolls to page 1; an
        // id not found leaves the page where it is.
        val target = state.restoreColumnId
        if (isNarrow && target != null && columns.isNotEmpty()) {
            columns.indexOfFirst { it.columnId == target }.takeIf { it >= 0 }?.let { index ->
                pagerState.scrollToPage(index)
            }
            // Cleared even when the id was not found, but only on compact windows with columns
            // loaded, so on wide windows restoreColumnId stays set.
            viewModel.clearRestoreColumn()
        }
    }

    // contentWindowInsets covers only the top status bar, so paddingValues holds the status bar
    // plus the top bar height and no bottom inset.
    Scaffold(
        topBar = {
            CuiTopAppBar(
                // Back arrow only in compact mode.
                onBack = if (windowSizeClass == WindowSizeClass.COMPACT) onBack else null,
                titleContent = { BoardSwitcherTrigger(board, onClick = { switcherOpen = true }) },
                actions = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Disabled until a board is loaded, so the create-task sheet cannot be
                        // opened from an empty or failed screen.
                        IconButton(
                            onClick = { createTaskOpen = true },
                            modifier = Modifier.testTag("board_top_add_btn"),
                            enabled = board != null,
                        ) {
                            createTaskIconContent()
                        }
                    }
                },
                backTestTag = "board_back",
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        contentWindowInsets = WindowInsets.statusBars.only(WindowInsetsSides.Top),
    ) { paddingValues ->
        when {
            // Branch order matters: loading wins over everything, and an error takes the screen
            // only when no board is loaded.
            state.isLoading -> {
                Box(Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            state.error != null && board == null -> {
                Box(Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) {
                    Text(state.error ?: "", color = MaterialTheme.colorScheme.error)
                }
            }
            // Columns are always empty when the board is null, so this catches any board-less
            // state without an error. A loaded board with no columns goes on to the layouts below.
            board == null && columns.isEmpty() -> {
                EmptyBoard(onAdd = { switcherOpen = true }, modifier = Modifier.fillMaxSize().padding(paddingValues))
            }
            isNarrow -> {
                Column(Modifier.fillMaxSize().padding(paddingValues)) {
                    // getOrNull guards pages that may briefly point past the list while the column
                    // count shrinks.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.weight(1f).fillMaxWidth().testTag("board_pager"),
                    ) { page ->
                        columns.getOrNull(page)?.let { column ->
                            val tasks = viewModel.tasksForColumn(column.columnId)
                            // On compact windows a task tap goes straight to the caller's
                            // onTaskClick, whereas wide windows only set the picked task for the
                            // detail pane.
                            KanbanColumnView(
                                column = column,
                                tasks = tasks,
                                onTaskClick = onTaskClick,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                    // Page dots are drawn only for two or more columns.
                    if (columns.size > 1) {
                        Box(
                            Modifier.fillMaxWidth().padding(top = CuiTokens.Space.s1, bottom = CuiTokens.Space.s4),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                for (idx in columns.indices) {
                                    // For example, with three columns on page 1 the middle dot is
                                    // larger and uses the primary color.
                                    val active = idx == pagerState.currentPage
                                    val dotSize = if (active) CuiTokens.Size.dotActive else CuiTokens.Size.dot
                                    Box(
                                        Modifier
                                            .padding(horizontal = CuiTokens.Space.s1)
                                            .size(dotSize)
                                            .clip(CircleShape)
                                            .background(
                                                if (active) MaterialTheme.colorScheme.primary
                                                else MaterialTheme.colorScheme.outlineVariant,
                                            ),
                                    )
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                // Used as a max height, so a short column wraps its content while a long one stops
                // at the screen height minus the inset token.
                val screenHeight = LocalConfiguration.current.screenHeightDp.dp - CuiTokens.Size.screenInset
                // The columns row takes all width left over by the fixed-width detail pane and
                // scrolls sideways on its own.
                Row(Modifier.fillMaxSize().padding(paddingValues)) {
                    Row(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .horizontalScroll(rememberScrollState()),
                        verticalAlignment = Alignment.Top,
                    ) {
                        columns.forEach { column ->
                            val tasks = viewModel.tasksForColumn(column.columnId)
                            KanbanColumnView(
                                column = column,
                                tasks = tasks,
                                onTaskClick = { selectedChatId = it.chatId },
                                modifier = Modifier
                                    .width(CuiTokens.Size.column)
                                    .heightIn(max = screenHeight),
                            )
                        }
                    }
                    // The picked task's detail; its chat opens from there.
                    val chatId = selectedChatId
                    Box(Modifier.width(CuiTokens.Size.column).fillMaxHeight().testTag("board_task_detail")) {
                        if (chatId == null) {
                            // With nothing picked, the panel is shown with a null task and a back
                            // action that does nothing.
                            TaskDetailPanel(task = null, onBack = {})
                        } else {
                            TaskDetailScreen(
                                boardId = board?.boardId.orEmpty(),
                                chatId = chatId,
                                onBack = { selectedChatId = null },
                                onOpenChat = { state.tasks.firstOrNull { it.chatId == chatId }?.let(onTaskClick) },
                            )
                        }
                    }
                }
            }
        }
    }

    // The sheets follow the Scaffold so they draw over it; the title trigger and the empty-board
    // button both open the switcher.
    if (switcherOpen) {
        BoardSwitcherSheet(
            boards = state.boards,
            currentBoardId = state.currentBoardId.orEmpty(),
            onCreate = viewModel::createBoard,
            onSwitch = viewModel::switchBoard,
            onDismiss = { switcherOpen = false },
        )
    }

    if (createTaskOpen) {
        CreateTaskSheet(
            onConfirm = { workspaceId, assistantId, modelId ->
                // Pre-generate the chat id for the new task.
                val newChatId = UUID.randomUUID().toString()
                createTaskOpen = false
                onCreateTask(newChatId, assistantId, modelId, workspaceId, currentColumnId ?: columns.firstOrNull()?.columnId)
            },
            onDismiss = { createTaskOpen = false },
        )
    }
}

/**
 * Board switcher trigger: tap-target (left icon + board label + chevron-down) that
 * opens the [BoardSwitcherSheet] bottom sheet.
 *
 * Label falls back to the untitled string for blank names and to the kanban title when there is no board.
 */
@Composable
internal fun BoardSwitcherTrigger(
    board: Board?,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Read once per composition and used for the label, the chevron and the icon fallback tint.
    val chatboxColors = chatboxColors()
    // No icon, and no spacer, when there is no board or the mapper gives null for its icon name.
    val icon = board?.let { MaterialIconMapper.icon(it.icon) }
    // User-picked color wins; otherwise the icon uses the header text color.
    val userColor = board?.color?.let {
        // parseColor throws on an unparseable string; runCatching turns that into null, so the
        // header text color is used instead.
        runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull()
    }
    // indication = null gives no ripple on tap; BoardScreen always leaves enabled at its default
    // of true.
    Row(
        modifier = Modifier
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = CuiTokens.Space.s2, vertical = CuiTokens.Space.s2)
            .testTag("board_switcher_trigger"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(CuiTokens.Icon.md), userColor ?: chatboxColors.headerText)
            Spacer(Modifier.width(CuiTokens.Space.s2))
        }
        // Order of fallbacks: no board gives the kanban title, a blank name gives the untitled
        // string, and anything else shows as it is, cut to one line with an ellipsis.
        Text(
            text = board?.name?.let { if (it.isBlank()) stringResource(R.string.kanban_untitled) else it }
                ?: stringResource(R.string.title_kanban),
            color = chatboxColors.headerText,
            style = MaterialTheme.typography.titleLarge.copy(fontSize = CuiTokens.Type.pageTitle),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The chevron always uses the header color, even when a board color tints the left icon.
        Icon(Icons.Filled.ArrowDropDown, null, Modifier.size(CuiTokens.Icon.md), chatboxColors.headerText)
    }
}

/**
 * Centered message, hint and button; in BoardScreen the button's onAdd opens the board switcher,
 * where boards are created.
 */
@Composable
private fun EmptyBoard(onAdd: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.testTag("board_empty_placeholder"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.empty_no_boards), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(CuiTokens.Space.s2))
        Text(stringResource(R.string.empty_no_boards_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(CuiTokens.Space.s5))
        Button(onClick = onAdd, modifier = Modifier.testTag("board_empty_create_btn")) {
            Text(stringResource(R.string.kanban_create_board))
        }
    }
}

/** The "new task" icon of the top bar's add button. */
@Composable
internal fun createTaskIconContent() {
    // No content description is set, and the IconButton around it in BoardScreen adds none.
    Icon(Icons.Filled.Add, null, Modifier.size(CuiTokens.Icon.md))
}
