/*
 * Shows the assistants from the view model's state flow, filters them locally against a search
 * query, and sends taps outward: a card tap calls onDetail with the assistant id, and the send
 * icon opens a task sheet whose confirmation goes to the view model's startChat. Two pieces of
 * local state drive the screen: the query text, which feeds the remembered filtered list, and the
 * agent picked for chatting, which shows the sheet whenever it is non-null. AssistantsSearchField
 * and AssistantCard hold no state of their own; they get their palette through isDark and report
 * events through callbacks that the screen owns.
 */
package com.talratra.android.feature.assistants.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.hilt.navigation.compose.hiltViewModel
import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.ui.WindowSizeClass
import com.talratra.android.core.ui.components.AssistantAvatar
import com.talratra.android.core.ui.components.CuiTopAppBar
import com.talratra.android.data.assistants.Agent
import com.talratra.android.feature.assistants.detail.StartChatAction
import com.talratra.android.feature.kanban.components.CreateTaskSheet

/**
 * Assistants & Skills main listing screen.
 * Layout order:
 *   1. Top bar, with a create action
 *   2. Search field (`asst_search` testTag) — case-insensitive
 *      substring match over name + id + description + connector + tags
 *   3. Lazy list of [AssistantCard]s (or search-empty / first-run-empty)
 *   4. Modal CreateTaskSheet when the user taps the chat icon
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssistantsListScreen(
    windowSizeClass: WindowSizeClass,
    onDetail: (String) -> Unit,
    onCreate: () -> Unit,
    onStartChat: (chatId: String, agent: Agent, model: String?, workspaceId: String?, columnId: String?) -> Unit,
    viewModel: AssistantsListViewModel = hiltViewModel(),
) {
    // Each new emission of the view model's state recomposes the screen, so the loading, error and
    // item branches below always reflect the latest value.
    val state by viewModel.state.collectAsState()
    // The dark palette is chosen only when the theme's surface color is exactly CuiDark.bgMenu.
    // Any other surface color selects the light values here and in the child composables, which
    // receive this flag.
    val isDark = MaterialTheme.colorScheme.surface == CuiDark.bgMenu
    val bgContent = if (isDark) CuiDark.neoBgContent else CuiLight.neoBgContent
    val textSecondary = if (isDark) CuiDark.neoTextSecondary else CuiLight.neoTextSecondary

    // Plain remember keeps the query across recompositions but not when the composition is
    // recreated, for example on rotation, so the search then starts empty again.
    var query by remember { mutableStateOf("") }
    // The list is recomputed only when the items or the query change, not on every recomposition.
    // For example, the query "  Mail " trims and lowercases to "mail", which matches an agent
    // whose connector is "Gmail" or one tagged "Mailing".
    val filtered = remember(state.items, query) {
        val q = query.trim().lowercase()
        // A blank query, including one that is only spaces, returns the original list unchanged,
        // so every item shows.
        if (q.isEmpty()) state.items
        else state.items.filter { a ->
            (a.name?.lowercase()?.contains(q) == true) ||
                a.assistantId.lowercase().contains(q) ||
                (a.description?.lowercase()?.contains(q) == true) ||
                (a.connector?.lowercase()?.contains(q) == true) ||
                (a.tags?.any { it.lowercase().contains(q) } == true)
        }
    }
    // Null means no sheet is open. It is set from a card's send icon and cleared on confirm or
    // dismiss.
    var chatSheetAgent by remember { mutableStateOf<Agent?>(null) }

    // Only the top status bar inset is applied, so the scaffold adds no bottom or side insets to
    // the content padding.
    Scaffold(
        topBar = {
            CuiTopAppBar(
                title = stringResource(R.string.title_assistants),
                actions = {
                    IconButton(onClick = onCreate) {
                        // The create action does no work here; it only calls the caller's
                        // onCreate.
                        Icon(Icons.Outlined.Add, stringResource(R.string.cd_create))
                    }
                },
            )
        },
        containerColor = bgContent,
        contentWindowInsets = WindowInsets.statusBars.only(WindowInsetsSides.Top),
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = if (state.isLoading) Alignment.Center else Alignment.TopCenter,
        ) {
            // The branches are checked in order, so loading wins over an error and an error wins
            // over items. Any items already held are hidden while isLoading is true.
            when {
                // The parent Box switches to Center alignment only while loading, so the spinner
                // sits in the middle and every other branch starts at the top.
                state.isLoading -> CircularProgressIndicator()
                // The message is shown exactly as stored in state, in the theme's error color,
                // with no retry control.
                state.error != null -> Text(
                    text = state.error.orEmpty(),
                    modifier = Modifier.padding(CuiTokens.Space.s8),
                    color = MaterialTheme.colorScheme.error,
                )
                // This first-run empty state applies only when there are no items at all. The
                // search field is not shown in this branch, so there is nothing to filter.
                state.items.isEmpty() -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.empty_assistants),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Adds a small gap between the title and the hint.
                    Spacer(Modifier.height(CuiTokens.Space.s2))
                    Text(
                        text = stringResource(R.string.empty_assistants_hint),
                        color = textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                else -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The field is recomposed with each new query, and each change also re-runs
                    // the remembered filter above.
                    AssistantsSearchField(
                        query = query,
                        onQueryChange = { query = it },
                        isDark = isDark,
                    )
                    // This branch means items exist but none match the query. It differs from the
                    // first-run empty state above, and the search field stays visible so the user
                    // can change the query.
                    if (filtered.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = stringResource(R.string.assistants_search_empty),
                                color = textSecondary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else {
                        // weight(1f) gives the list the height left below the search field inside
                        // the Column, so it scrolls within that space instead of taking unbounded
                        // height.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(horizontal = CuiTokens.Space.s3)
                                .testTag("asst_list"),
                            contentPadding = PaddingValues(bottom = CuiTokens.Space.s2),
                            verticalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
                        ) {
                            // Item keys are assistant ids, and LazyColumn rejects duplicate keys,
                            // so ids must be unique within the list. Stable keys also keep each
                            // item's state attached to the right agent when filtering reorders or
                            // removes rows. The index is not used.
                            itemsIndexed(filtered, key = { _, a -> a.assistantId }) { _, agent ->
                                AssistantCard(
                                    agent = agent,
                                    isDark = isDark,
                                    avatarUrl = viewModel.resolveAvatarUrl(agent.avatar),
                                    onClick = { onDetail(agent.assistantId) },
                                    onChat = { chatSheetAgent = agent },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The agent is captured by let, so onConfirm can clear chatSheetAgent first to close the sheet
    // and still pass the same agent to startChat. The second sheet value is ignored; workspaceId
    // and model come from the sheet, while chatId and columnId come from startChat.
    chatSheetAgent?.let { agent ->
        CreateTaskSheet(
            onConfirm = { workspaceId, _, model ->
                chatSheetAgent = null
                viewModel.startChat(agent, StartChatAction(onStartChat, agent, model, workspaceId))
            },
            onDismiss = { chatSheetAgent = null },
            presetAssistantId = agent.assistantId,
        )
    }
}

/**
 * Draws the search text field. The screen owns the query, and this composable only reports edits
 * and clears through onQueryChange.
 */
@Composable
private fun AssistantsSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    isDark: Boolean,
) {
    // The secondary text color comes from the shared token helper rather than the neo palette used
    // elsewhere in this file.
    val textSecondary = CuiTokens.Color.textSecondary(isDark)
    val shape = RoundedCornerShape(CuiTokens.Radius.md)
    // The container uses the surface color in both focused and unfocused states, and all indicator
    // lines are transparent, so only the rounded shape outlines the field.
    val colors = TextFieldDefaults.colors(
        focusedContainerColor = MaterialTheme.colorScheme.surface,
        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
        focusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
        unfocusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
        disabledIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
        errorIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
        cursorColor = MaterialTheme.colorScheme.primary,
    )
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CuiTokens.Space.s3, vertical = CuiTokens.Space.s2)
            .testTag("asst_search"),
        placeholder = {
            Text(
                text = stringResource(R.string.assistants_search_hint),
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
            )
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Outlined.Search,
                contentDescription = null,
                tint = textSecondary,
            )
        },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // The clear button appears only while the query is non-empty. Sending "" through
                // onQueryChange resets the filter, so the full list shows again.
                IconButton(onClick = { onQueryChange("") }) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = null,
                        tint = textSecondary,
                    )
                }
            }
        },
        singleLine = true,
        shape = shape,
        colors = colors,
    )
}

/**
 * Draws one row for an agent. A tap anywhere on the card opens its detail; the send button at the
 * end opens the chat sheet instead.
 */
@Composable
private fun AssistantCard(
    agent: Agent,
    isDark: Boolean,
    avatarUrl: String?,
    onClick: () -> Unit,
    onChat: () -> Unit,
) {
    // The three colors switch together on isDark, so the card background and both text colors
    // always come from the same palette.
    val cardBg = if (isDark) CuiDark.neoBgCard else CuiLight.neoBgCard
    val textPrimary = if (isDark) CuiDark.neoTextPrimary else CuiLight.neoTextPrimary
    val textSecondary = if (isDark) CuiDark.neoTextSecondary else CuiLight.neoTextSecondary
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(CuiTokens.Radius.sm),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = CuiTokens.Elevation.flat),
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = CuiTokens.Space.s3,
                vertical = CuiTokens.Space.s3,
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar uses the name, or the assistant id when the name is null, so it always
            // has a label. A blank but non-null name is passed through as it is.
            AssistantAvatar(
                avatarUrl = avatarUrl,
                name = agent.name ?: agent.assistantId,
                isDark = isDark,
            )
            Spacer(Modifier.width(CuiTokens.Space.s3))
            // weight(1f) lets the text column fill the space between the avatar and the send
            // button, so long names ellipsize instead of pushing the button off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = agent.name ?: agent.assistantId,
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The description and its spacer are skipped for null, empty or whitespace-only
                // values, so cards without one stay one line tall.
                if (!agent.description.isNullOrBlank()) {
                    Spacer(Modifier.height(CuiTokens.Space.s1))
                    Text(
                        text = agent.description,
                        color = textSecondary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.width(CuiTokens.Space.s2))
            // The inner IconButton handles its own tap, so pressing send calls only onChat and not
            // the card's onClick.
            IconButton(onClick = onChat) {
                Icon(
                    imageVector = Icons.Outlined.Send,
                    contentDescription = null,
                    tint = textSecondary,
                )
            }
        }
    }
}
