package com.talratra.android.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.ViewKanban
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.talratra.android.R
import com.talratra.android.core.theme.LocalCuiColors
import com.talratra.android.core.ui.WindowSizeClass
import com.talratra.android.feature.assistants.detail.AssistantsDetailScreen
import com.talratra.android.feature.chat.list.ChatListScreen
import com.talratra.android.feature.computers.list.ComputersScreen
import com.talratra.android.feature.inbox.InboxScreen
import com.talratra.android.feature.inbox.InboxViewModel
import com.talratra.android.feature.kanban.board.BoardScreen
import com.talratra.android.feature.my.MyScreen
import com.talratra.android.feature.workspace.browser.WorkspaceBrowserScreen
import com.talratra.android.feature.workspace.preview.WorkspaceFilePreviewScreen
import java.util.UUID

/**
 * The signed-in app: the main NavHost and, on the top-level routes, the bottom bar. The inbox view
 * model is shared by the bar's unread badge and the inbox route.
 */
@Composable
fun MainScreen(
    windowSizeClass: WindowSizeClass,
    onSwitchServer: () -> Unit,
) {
    val rootNavController = rememberNavController()
    val inboxViewModel: InboxViewModel = hiltViewModel()
    val inboxState by inboxViewModel.state.collectAsState()
    val items = listOf(
        BottomNavItem("kanban", stringResource(R.string.nav_kanban), Icons.Filled.ViewKanban),
        BottomNavItem("assistants", stringResource(R.string.nav_assistants), Icons.Filled.SmartToy),
        BottomNavItem("inbox", stringResource(R.string.nav_inbox), Icons.Filled.Inbox),
        BottomNavItem("computers", stringResource(R.string.nav_computers), Icons.Filled.Computer),
        BottomNavItem("workspace", stringResource(R.string.nav_workspace), Icons.Filled.Folder),
        BottomNavItem("my", stringResource(R.string.nav_my), Icons.Filled.Person),
    )
    val currentRoute = rootNavController.currentBackStackEntryAsState().value?.destination?.route
    val graph = remember(windowSizeClass, rootNavController, inboxViewModel, onSwitchServer) {
        MainScreenNavGraph(windowSizeClass, rootNavController, inboxViewModel, onLogout = onSwitchServer)
    }

    // The screens apply their own status-bar inset, so this scaffold pads only for the bar.
    Scaffold(
        bottomBar = {
            // Detail routes (chat, assistant detail, VNC, workspace detail) show without the bar.
            if (items.any { it.route == currentRoute }) {
                NavigationBar(containerColor = LocalCuiColors.current.bottomNavBg) {
                    items.forEach { item ->
                        val unread = if (item.route == "inbox") inboxState.unreadCount else 0
                        NavigationBarItem(
                            selected = currentRoute == item.route,
                            onClick = {
                                rootNavController.navigate(item.route) {
                                    popUpTo(rootNavController.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = {
                                BadgedBox(
                                    badge = { if (unread > 0) Badge { Text(unread.toString()) } },
                                ) {
                                    Icon(item.icon, contentDescription = null)
                                }
                            },
                            label = { Text(item.label) },
                            // The item clears its icon's semantics, badge included, so the count
                            // is given to the item itself.
                            modifier = Modifier.semantics { if (unread > 0) stateDescription = unread.toString() },
                        )
                    }
                }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        NavHost(
            navController = rootNavController,
            startDestination = "kanban",
            modifier = Modifier.padding(padding),
            builder = graph,
        )
    }
}

/** Opens the chat route; every query value is URL-encoded and a missing one is sent as "". */
private fun NavHostController.navigateToChat(
    chatId: String,
    assistantId: String? = null,
    title: String? = null,
    model: String? = null,
    columnId: String? = null,
    workspaceId: String? = null,
) {
    navigate(
        "chat/$chatId?assistantId=${Uri.encode(assistantId ?: "")}&title=${Uri.encode(title ?: "")}" +
            "&model=${Uri.encode(model ?: "")}&columnId=${Uri.encode(columnId ?: "")}" +
            "&workspaceId=${Uri.encode(workspaceId ?: "")}",
    )
}

internal fun KanbanContent(
    windowSizeClass: WindowSizeClass,
    rootNavController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    BoardScreen(
        windowSizeClass = windowSizeClass,
        boardId = null,
        selectedTaskId = null,
        onTaskClick = { task ->
            rootNavController.navigateToChat(
                chatId = task.chatId,
                assistantId = task.assistantId,
                title = task.title,
                model = task.lastConnector,
                columnId = task.columnId,
                workspaceId = task.lastWorkspace,
            )
        },
        onBack = null,
        onCreateTask = { chatId, assistantId, modelId, workspaceId, columnId ->
            rootNavController.navigateToChat(
                chatId = chatId,
                assistantId = assistantId,
                model = modelId,
                columnId = columnId,
                workspaceId = workspaceId,
            )
        },
    )
}

/** Back from the chat route. */
internal class ChatScreenBack(private val rootNavController: NavHostController) : () -> Unit {
    override fun invoke() {
        rootNavController.popBackStack()
    }
}

/** Same chat start as the assistants list: the title falls back to the assistant id. */
internal fun AssistantDetailContent(
    rootNavController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    AssistantsDetailScreen(
        id = backStackEntry.arguments?.getString("id")!!,
        onStartChat = { chatId, agent, model, workspaceId, columnId ->
            rootNavController.navigateToChat(
                chatId = chatId,
                assistantId = agent.assistantId,
                title = agent.name ?: agent.assistantId,
                model = model ?: agent.connector,
                columnId = columnId,
                workspaceId = workspaceId,
            )
        },
    )
}

internal fun InboxContent(
    inboxViewModel: InboxViewModel,
    rootNavController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    InboxScreen(
        viewModel = inboxViewModel,
        onOpenChat = { chatId, title -> rootNavController.navigateToChat(chatId = chatId, title = title) },
        onOpenWorkspace = { workspaceId -> rootNavController.navigate("workspace/${Uri.encode(workspaceId)}") },
    )
}

/** A session opens its chat with what it last used; a new chat gets a fresh id. */
internal fun ChatListContent(
    rootNavController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ChatListScreen(
        onBack = { rootNavController.popBackStack() },
        onSessionClick = { session ->
            rootNavController.navigateToChat(
                chatId = session.chatId,
                assistantId = session.assistantId,
                title = session.title,
                model = session.lastConnector,
                workspaceId = session.lastWorkspace,
            )
        },
        onNewChat = { rootNavController.navigateToChat(chatId = UUID.randomUUID().toString()) },
    )
}

internal fun ComputersContent(
    windowSizeClass: WindowSizeClass,
    rootNavController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ComputersScreen(
        windowSizeClass = windowSizeClass,
        onDetail = { sandboxId -> rootNavController.navigate("computers/vnc/${Uri.encode(sandboxId)}") },
    )
}

/** At the root list, back leaves the workspace tab like any other tab. */
internal fun WorkspaceContent(
    rootNavController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    WorkspaceBrowserScreen(onExit = { rootNavController.popBackStack() })
}

/** A blank path opens the workspace in the browser; any other path previews that file. */
internal fun WorkspaceDetailContent(
    rootNavController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val id = backStackEntry.arguments?.getString("id")!!
    val path = backStackEntry.arguments?.getString("path") ?: ""
    if (path.isBlank()) {
        WorkspaceBrowserScreen(initialWorkspaceId = id, onExit = { rootNavController.popBackStack() })
    } else {
        WorkspaceFilePreviewScreen(workspaceId = id, path = path, onBack = { rootNavController.popBackStack() })
    }
}

internal fun MyContent(
    onLogout: () -> Unit,
    rootNavController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    MyScreen(
        onLogout = onLogout,
        onNavigateToComputers = { rootNavController.navigate("computers") },
        onNavigateToChats = { rootNavController.navigate("chats") },
    )
}
