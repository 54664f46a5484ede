/*
 * Builds the main screen's navigation graph as a function object that takes a NavGraphBuilder and
 * adds one composable destination per route. Each destination navigates through the injected
 * rootNavController, not through a controller of its own. The chat route takes its arguments from
 * its path and query parameters, and the assistants list builds that same URL with encoded values.
 * The window size class, inbox view model and logout callback are handed on to the content objects
 * that need them.
 */
package com.talratra.android.navigation

import android.net.Uri
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.talratra.android.core.ui.WindowSizeClass
import com.talratra.android.feature.assistants.list.AssistantsListScreen
import com.talratra.android.feature.chat.ChatScreen
import com.talratra.android.feature.inbox.InboxViewModel

/**
 * Registers the routes of the main screen's NavHost.
 */
internal class MainScreenNavGraph(
    private val windowSizeClass: WindowSizeClass,
    private val rootNavController: NavHostController,
    private val inboxViewModel: InboxViewModel,
    private val onLogout: () -> Unit,
) : (NavGraphBuilder) -> Unit {

    /**
     * Implementing (NavGraphBuilder) -> Unit lets an instance be passed wherever a graph-building
     * lambda is expected, and all routes are added in one call.
     */
    override fun invoke(builder: NavGraphBuilder) {
        builder.composable(route = "kanban", content = KanbanContent(windowSizeClass, rootNavController))
        // Only chatId is a path segment and required; the other five are query parameters that
        // default to "", so a bare "chat/abc" still matches this route.
        builder.composable(
            route = "chat/{chatId}?assistantId={assistantId}&title={title}&model={model}&columnId={columnId}&workspaceId={workspaceId}",
            arguments = listOf(
                navArgument("chatId") { type = NavType.StringType },
                navArgument("assistantId") { type = NavType.StringType; defaultValue = "" },
                navArgument("title") { type = NavType.StringType; defaultValue = "" },
                navArgument("model") { type = NavType.StringType; defaultValue = "" },
                navArgument("columnId") { type = NavType.StringType; defaultValue = "" },
                navArgument("workspaceId") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { backStackEntry ->
            val chatId = backStackEntry.arguments?.getString("chatId") ?: ""
            // The "" defaults are turned into null here, so ChatScreen sees a missing assistant
            // rather than a blank one: "chat/7?title=Hi" gives assistantId null and title "Hi".
            val asstId = backStackEntry.arguments?.getString("assistantId")?.takeIf { it.isNotEmpty() }
            // Unlike the other optional values, title stays "" when absent instead of becoming
            // null.
            val title = backStackEntry.arguments?.getString("title") ?: ""
            val model = backStackEntry.arguments?.getString("model")?.takeIf { it.isNotEmpty() }
            val columnId = backStackEntry.arguments?.getString("columnId")?.takeIf { it.isNotEmpty() }
            val workspaceId = backStackEntry.arguments?.getString("workspaceId")?.takeIf { it.isNotEmpty() }
            ChatScreen(
                chatId = chatId,
                assistantId = asstId,
                title = title,
                onBack = ChatScreenBack(rootNavController),
                model = model,
                columnId = columnId,
                workspaceId = workspaceId,
            )
        }
        builder.composable("assistants") {
            // onStartChat must produce the same query names as the chat route. Each value is
            // Uri-encoded so that characters such as & or ? in a name cannot split the query, and
            // a name "A&B" travels as "A%26B". The model falls back from the given model to
            // agent.connector and then to "", and the title falls back to the assistant id.
            AssistantsListScreen(
                windowSizeClass = windowSizeClass,
                onDetail = { id -> rootNavController.navigate("assistants/$id") },
                onCreate = { rootNavController.navigate("assistants/create") },
                onStartChat = { chatId, agent, model, workspaceId, columnId ->
                    val asst = Uri.encode(agent.assistantId)
                    val title = Uri.encode(agent.name ?: agent.assistantId)
                    val connector = model ?: agent.connector ?: ""
                    val md = Uri.encode(connector)
                    val col = Uri.encode(columnId ?: "")
                    val ws = Uri.encode(workspaceId ?: "")
                    rootNavController.navigate(
                        "chat/$chatId?assistantId=$asst&title=$title&model=$md&columnId=$col" +
                            "&workspaceId=$ws",
                    )
                },
            )
        }
        builder.composable("assistants/{id}", content = AssistantDetailContent(rootNavController))
        builder.composable("assistants/create", content = MainScreenDestinations.assistantsCreateContent)
        builder.composable("inbox", content = InboxContent(inboxViewModel, rootNavController))
        builder.composable("computers", content = ComputersContent(windowSizeClass, rootNavController))
        builder.composable("computers/vnc/{sandboxId}", content = MainScreenDestinations.vncContent)
        builder.composable("workspace", content = WorkspaceContent(rootNavController))
        // id is required, while path is an optional query value that defaults to "", so
        // "workspace/5" alone opens the workspace.
        builder.composable(
            route = "workspace/{id}?path={path}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
                navArgument("path") { type = NavType.StringType; defaultValue = "" },
            ),
            content = WorkspaceDetailContent(rootNavController),
        )
        // onLogout reaches only this destination.
        builder.composable("my", content = MyContent(onLogout, rootNavController))
        builder.composable("chats", content = ChatListContent(rootNavController))
    }
}
