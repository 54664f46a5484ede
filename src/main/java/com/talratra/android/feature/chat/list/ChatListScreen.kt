/*
 * Shows a list of chat sessions in Compose, driven by the state that ChatListViewModel exposes.
 * The screen collects that state and derives filtered sessions and filtered groups locally from
 * state.filter. It then shows one of four bodies: a spinner while loading, a grouped list, a flat
 * list, or an empty state. Typing in the search field and tapping a chip only call the view model,
 * and the result comes back as new state through collectAsState. SessionCard draws one row and is
 * shared by the grouped and flat lists.
 */
package com.talratra.android.feature.chat.list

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.collectAsState
import androidx.hilt.navigation.compose.hiltViewModel
import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.ui.components.CuiTopAppBar
import com.talratra.android.data.chat.ChatSession
import com.talratra.android.data.chat.SessionGroup

/**
 * Chips are built by index from this list, so its order is the order on screen. The when
 * expressions below have a branch for each filter, so adding a filter here needs a branch there as
 * well.
 */
internal val filterOptions = listOf(
    SessionFilter.ALL to R.string.chat_filter_all,
    SessionFilter.ACTIVE to R.string.chat_filter_active,
    SessionFilter.ARCHIVED to R.string.chat_filter_archived,
)

/**
 * Chat session list with search, status filter chips, grouped or flat results and an empty state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(
    onBack: () -> Unit,
    onSessionClick: (ChatSession) -> Unit,
    onNewChat: () -> Unit,
    viewModel: ChatListViewModel = hiltViewModel(),
) {
    // Each new value from the view model recomposes the screen, and the filter chips and the body
    // both read from it.
    val state by viewModel.state.collectAsState()
    // The field shows only this local text, and state holds no copy of it; the view model sees the
    // text only through search.
    var searchText by remember { mutableStateOf("") }

    // Keyed on sessions and filter, so the derived list is rebuilt when either changes, for
    // example after a search replaces state.sessions.
    val filteredSessions by remember(state.sessions, state.filter) {
        derivedStateOf {
            // ACTIVE takes running sessions whatever their status. A running session whose status
            // is "archived" therefore appears under both ACTIVE and ARCHIVED.
            when (state.filter) {
                SessionFilter.ALL -> state.sessions
                SessionFilter.ACTIVE -> state.sessions.filter { it.isRunning || it.status == "active" }
                SessionFilter.ARCHIVED -> state.sessions.filter { it.status == "archived" }
            }
        }
    }

    // Groups keep only the sessions matching the filter; groups left empty are dropped
    val filteredGroups by remember(state.groups, state.filter) {
        // Under ALL the groups pass through untouched. For any other filter each group's chats are
        // tested with the same predicate as filteredSessions. For example, a group of three chats
        // with one archived becomes a one-chat group under ARCHIVED.
        derivedStateOf {
            when (state.filter) {
                SessionFilter.ALL -> state.groups
                else -> state.groups.mapNotNull { group ->
                    val filtered = group.chats.filter { session ->
                        when (state.filter) {
                            SessionFilter.ACTIVE -> session.isRunning || session.status == "active"
                            SessionFilter.ARCHIVED -> session.status == "archived"
                            // Never reached, because the outer when already handles ALL; it is
                            // there only so this when covers every filter.
                            SessionFilter.ALL -> true
                        }
                    }
                    // copy keeps the group's key and other fields, so its header and item key stay
                    // the same and only the chats shrink.
                    if (filtered.isNotEmpty()) group.copy(chats = filtered) else null
                }
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        CuiTopAppBar(
            title = stringResource(R.string.title_chat_sessions),
            onBack = onBack,
            actions = {
                TextButton(onClick = onNewChat) {
                    Icon(Icons.Filled.Add, stringResource(R.string.btn_new_chat))
                }
            },
        )

        // Every keystroke both updates the local text and sends the full current text to
        // viewModel.search.
        OutlinedTextField(
            value = searchText,
            onValueChange = { searchText = it; viewModel.search(it) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = CuiTokens.Space.s4, vertical = CuiTokens.Space.s2),
            placeholder = { Text(stringResource(R.string.common_search)) },
            leadingIcon = { Icon(Icons.Filled.Chat, null) },
            singleLine = true,
            shape = RoundedCornerShape(CuiTokens.Radius.md),
        )

        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = CuiTokens.Space.s4, vertical = CuiTokens.Space.s1),
            horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
        ) {
            // A chip's highlight comes from state.filter, not from local state, so it changes only
            // once the view model updates the filter.
            items(filterOptions.size) { i ->
                val (filter, labelRes) = filterOptions[i]
                FilterChip(
                    selected = state.filter == filter,
                    onClick = { viewModel.filterByStatus(filter) },
                    label = { Text(stringResource(labelRes)) },
                )
            }
        }

        // The branch order matters. Loading hides everything else, and any non-empty group list
        // wins over the flat list, even if filteredSessions holds sessions in no group. weight(1f)
        // fills the height left in the Column, which keeps the error text below the body.
        if (state.isLoading) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (filteredGroups.isNotEmpty()) {
            LazyColumn(
                contentPadding = PaddingValues(
                    horizontal = CuiTokens.Space.s4,
                    vertical = CuiTokens.Space.s2,
                ),
            ) {
                // Compose rejects duplicate keys, so a session's key is paired with its group's
                // key: a session placed in two groups, or a group key equal to a session id, does
                // not clash with another item.
                filteredGroups.forEach { group ->
                    item(key = group.key) { SessionGroupHeader(group) }
                    // The item key is the pair (group key, chatId), while the header's key is the
                    // group key alone.
                    items(group.chats, key = { group.key to it.chatId }) { session ->
                        SessionCard(session, onClick = { onSessionClick(session) })
                    }
                }
            }
        } else if (filteredSessions.isNotEmpty()) {
            LazyColumn(
                contentPadding = PaddingValues(
                    horizontal = CuiTokens.Space.s4,
                    vertical = CuiTokens.Space.s2,
                ),
            ) {
                // Here the key is chatId alone, so each chatId may appear only once in
                // state.sessions.
                items(filteredSessions, key = { it.chatId }) { session ->
                    SessionCard(session, onClick = { onSessionClick(session) })
                }
            }
        } else {
            // Reached when not loading and both derived lists are empty. This includes the case
            // where a filter or search hides every session.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = Icons.Filled.Chat,
                        contentDescription = null,
                        modifier = Modifier.size(CuiTokens.Size.emptyIcon),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                    )
                    Spacer(Modifier.height(CuiTokens.Space.s4))
                    Text(
                        text = "暂无对话",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(CuiTokens.Space.s2))
                    // Runs the same onNewChat as the top bar button, so the empty state offers a
                    // direct way to start a chat.
                    TextButton(onClick = onNewChat) {
                        Icon(Icons.Filled.Add, null)
                    }
                }
            }
        }

        // Shown under whichever body is visible, even alongside a loaded list; a null error adds
        // nothing.
        state.error?.let { err ->
            Text(
                text = err,
                modifier = Modifier.padding(CuiTokens.Space.s4),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * Draws one session row. The whole Surface is clickable. A blank title falls back to a fixed
 * string, the summary line appears only when summary is non-null, and a dot marks unread sessions.
 */
@Composable
fun SessionCard(session: ChatSession, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = CuiTokens.Space.s1)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(CuiTokens.Radius.md),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
    ) {
        Row(
            modifier = Modifier.padding(CuiTokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Chat,
                contentDescription = null,
                modifier = Modifier.size(CuiTokens.Icon.lg),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(CuiTokens.Space.s3))
            // weight(1f) gives the text Column the width left after the icon. Long titles then
            // ellipsize and the unread dot stays at the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    text = session.title.ifBlank { "新对话" },
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                session.summary?.let { summary ->
                    Text(
                        text = summary,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Unread marker
            if (!session.isRead) {
                // A Surface with no content, sized and coloured, serves as the unread dot.
                Surface(
                    modifier = Modifier.size(CuiTokens.Size.dotXs),
                    shape = RoundedCornerShape(CuiTokens.Radius.xs1),
                    color = MaterialTheme.colorScheme.primary,
                ) {}
            }
        }
    }
}
