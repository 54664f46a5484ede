/*
 * Renders the inbox as a pulled-to-refresh, paged list of message rows whose content and callbacks
 * all come from InboxViewModel. InboxScreen collects the view model's state and picks one of four
 * bodies (spinner, error with retry, empty text, or the list). It turns list scrolling into
 * loadMore calls and forwards row gestures as view-model actions or navigation callbacks. The top
 * bar shows a title plus a category selector, which opens an option picker and reports the chosen
 * InboxCategory back to the view model. Each row keeps its own long-press menu state and derives
 * its icon, colours and relative time from the InboxMessage it is given.
 */
package com.talratra.android.feature.inbox

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.AssignmentLate
import androidx.compose.material.icons.outlined.AssignmentTurnedIn
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.MarkChatUnread
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.ViewKanban
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.hilt.navigation.compose.hiltViewModel
import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.theme.LocalCuiColors
import com.talratra.android.core.theme.chatboxColors
import com.talratra.android.core.ui.components.CuiOption
import com.talratra.android.core.ui.components.CuiOptionPicker
import com.talratra.android.core.ui.components.CuiTopAppBar
import com.talratra.android.data.inbox.InboxStats
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Inbox list with a category picker in the top bar, pull-to-refresh, paging at the end of the list
 * and a long-press menu per row. Tapping a row marks its chat read and hands its chatId and task
 * name (or title) to onOpenChat; tapping a row's workspace hands its workspaceId to onOpenWorkspace.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun InboxScreen(
    modifier: Modifier = Modifier,
    viewModel: InboxViewModel = hiltViewModel(),
    onOpenChat: (chatId: String, title: String) -> Unit = { _, _ -> },
    onOpenWorkspace: (workspaceId: String) -> Unit = {},
) {
    // Every branch below reads this one snapshot, so a state emission recomposes the whole screen
    // from the same values.
    val state by viewModel.state.collectAsState()

    // Dark mode is inferred by comparing the theme's surface colour with the dark palette's menu
    // background rather than read from a flag, so a theme whose surface differs from
    // CuiDark.bgMenu renders the rows with light-palette accents.
    val isDark = MaterialTheme.colorScheme.surface == CuiDark.bgMenu
    val bgContent = chatboxColors().bgContent
    val cuiColors = LocalCuiColors.current
    val textPrimary = cuiColors.textPrimary
    val textSecondary = cuiColors.textSecondary
    val textTertiary = cuiColors.textTertiary
    val textMuted = cuiColors.textMuted
    val dividerColor = cuiColors.divider

    // Hoisted out of the when-branches so the same list state, including its scroll position, is
    // used by the paging effect and by the LazyColumn.
    val listState = rememberLazyListState()

    // Keyed on list size and category so the collector restarts after each page arrives or the
    // category changes; snapshotFlow emits its current value on start, so a pair that was already
    // (false, false) before the load is re-checked instead of being swallowed by
    // distinctUntilChanged.
    LaunchedEffect(state.messages.size, state.category) {
        // The pair changes only when scrolling starts or stops or the end becomes reachable, so
        // loadMore fires once per arrival at the bottom rather than once per frame.
        snapshotFlow { listState.isScrollInProgress to listState.canScrollForward }
            .distinctUntilChanged()
            .collect { (inProgress, canScroll) ->
                if (!inProgress && !canScroll) {
                    viewModel.loadMore()
                }
            }
    }

    // Only the top status-bar inset is applied, so the body extends to the bottom edge and any
    // lower insets are left to the caller's modifier.
    Scaffold(
        contentWindowInsets = WindowInsets.statusBars.only(WindowInsetsSides.Top),
        topBar = {
            CuiTopAppBar(
                titleContent = {
                    InboxTitleBar(
                        selected = state.category,
                        stats = state.stats,
                        onSelect = viewModel::selectCategory,
                    )
                },
            )
        },
        containerColor = bgContent,
    ) { padding ->
        Column(modifier.fillMaxSize().padding(padding)) {
            // Refreshing is driven by state.isRefreshing, so the indicator stays visible until the
            // view model clears that flag, not until the gesture ends.
            val pullRefreshState = rememberPullRefreshState(
                refreshing = state.isRefreshing,
                onRefresh = { viewModel.refresh(silent = false) },
            )
            Box(Modifier.fillMaxSize().pullRefresh(pullRefreshState)) {
                // Branch order decides precedence: isLoading hides everything, a full-screen error
                // needs both an error and no messages, and an error that arrives while messages
                // exist falls through to the list.
                when {
                    state.isLoading -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                    // With messages present the error is not shown here, and the existing rows
                    // stay visible.
                    state.error != null && state.messages.isEmpty() -> {
                        // pullRefresh reacts to nested-scroll deltas, so this non-list body is
                        // made vertically scrollable to let a pull gesture reach the refresh
                        // state.
                        Box(
                            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(text = state.error ?: "", color = textSecondary)
                                Spacer(Modifier.height(CuiTokens.Space.s2))
                                // The retry action is built by ReloadMessages from the view model
                                // and passed as the click handler.
                                TextButton(onClick = ReloadMessages(viewModel)) {
                                    Text(stringResource(R.string.btn_retry))
                                }
                            }
                        }
                    }
                    // Same scrollable wrapper as the error body, so an empty inbox can still be
                    // pulled to refresh.
                    state.messages.isEmpty() -> {
                        Box(
                            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = stringResource(R.string.inbox_empty),
                                color = textSecondary,
                            )
                        }
                    }
                    else -> {
                        // Uses the hoisted listState, which is what the paging effect above
                        // observes.
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize().testTag("inbox_list"),
                            contentPadding = PaddingValues(horizontal = 0.dp, vertical = CuiTokens.Space.s1),
                        ) {
                            // Keying rows by message id keeps each row's remembered menu state
                            // with its message when rows are inserted, removed or reordered. The
                            // workspace callback runs only when the message has a non-null
                            // workspaceId, and the bookmark, pin and mark-read actions are all
                            // addressed by chatId rather than message id.
                            items(state.messages, key = { it.id }) { msg ->
                                InboxMessageRow(
                                    message = msg,
                                    textPrimary = textPrimary,
                                    textSecondary = textSecondary,
                                    textTertiary = textTertiary,
                                    textMuted = textMuted,
                                    isDark = isDark,
                                    onClick = OpenChatAction(viewModel, msg, onOpenChat),
                                    onToggleBookmark = { viewModel.toggleBookmark(msg.chatId) },
                                    onTogglePin = { viewModel.togglePin(msg.chatId) },
                                    onMarkRead = { viewModel.markRead(msg.chatId) },
                                    onOpenWorkspace = { msg.workspaceId?.let(onOpenWorkspace) },
                                )
                                HorizontalDivider(color = dividerColor)
                            }
                            // A trailing spinner item is added while more pages may exist;
                            // reaching it makes canScrollForward false, which is what triggers the
                            // paging effect.
                            if (state.hasMore) {
                                item {
                                    Box(
                                        Modifier.fillMaxWidth().padding(CuiTokens.Space.s4),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // The footer spinner is sized as a hairline plus the s4
                                        // spacing token rather than a dedicated size token.
                                        CircularProgressIndicator(modifier = Modifier.size(CuiTokens.Line.hairline + CuiTokens.Space.s4))
                                    }
                                }
                            }
                        }
                    }
                }
                // Declared after the content inside the same Box so it draws on top of whichever
                // body is shown, pinned to the top centre.
                PullRefreshIndicator(
                    refreshing = state.isRefreshing,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            }
        }
    }
}

/**
 * Centres the page title and the category selector side by side, handing the current category,
 * stats and selection callback straight through to the selector.
 */
@Composable
internal fun InboxTitleBar(
    selected: InboxCategory,
    stats: InboxStats,
    onSelect: (InboxCategory) -> Unit,
) {
    val headerText = chatboxColors().headerText
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.title_inbox),
            color = headerText,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = com.talratra.android.core.theme.CuiTokens.Type.pageTitle,
            ),
        )
        Spacer(Modifier.width(CuiTokens.Space.s2))
        InboxCategorySelector(selected = selected, stats = stats, onSelect = onSelect)
    }
}

@Composable
private fun InboxCategorySelector(
    selected: InboxCategory,
    stats: InboxStats,
    onSelect: (InboxCategory) -> Unit,
) {
    // Local to this composable: whether the picker is open is not part of the view-model state and
    // resets if the selector leaves composition.
    var expanded by remember { mutableStateOf(false) }
    val headerColor = chatboxColors().headerText
    val interactionSource = remember { MutableInteractionSource() }
    // Options are rebuilt on every recomposition from all enum entries. Each label is the category
    // name followed by its count from stats in parentheses, and only the current category is
    // marked selected.
    val options = InboxCategory.entries.map { cat ->
        CuiOption(
            value = cat,
            label = "${stringResource(cat.labelRes)} (${cat.countIn(stats)})",
            selected = cat == selected,
            icon = cat.pickerIcon(),
        )
    }

    // The tap area has no ripple (indication null) and only opens the picker; the selection itself
    // comes back through the picker.
    Row(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { expanded = true },
            )
            .padding(horizontal = com.talratra.android.core.theme.CuiTokens.Space.s2, vertical = com.talratra.android.core.theme.CuiTokens.Space.s1)
            .testTag("inbox_category_selector"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = stringResource(selected.labelRes),
            color = headerColor,
            fontSize = com.talratra.android.core.theme.CuiTokens.Type.meta,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Icon(
            imageVector = Icons.Default.ArrowDropDown,
            contentDescription = null,
            modifier = Modifier.size(com.talratra.android.core.theme.CuiTokens.Icon.sm),
            tint = headerColor,
        )
    }

    // The picker exists only while expanded. Selection goes straight to onSelect, and expanded is
    // cleared only through onDismiss, so closing after a choice depends on the picker calling
    // onDismiss.
    if (expanded) {
        CuiOptionPicker(
            title = stringResource(R.string.picker_title_category),
            options = options,
            onSelect = onSelect,
            onDismiss = { expanded = false },
            stringResource(R.string.inbox_empty),
        )
    }
}

/**
 * The when is an expression over the enum, so adding an InboxCategory entry fails to compile until
 * it gets an icon here.
 */
private fun InboxCategory.pickerIcon(): ImageVector = when (this) {
    InboxCategory.ALL -> Icons.Outlined.Inbox
    InboxCategory.BOOKMARKED -> Icons.Outlined.Star
    InboxCategory.INPUT -> Icons.Outlined.MarkChatUnread
    InboxCategory.COMPLETED -> Icons.Outlined.AssignmentTurnedIn
    InboxCategory.FAILED -> Icons.Outlined.AssignmentLate
    InboxCategory.ARCHIVED -> Icons.Outlined.Archive
}

/**
 * Lays out one inbox entry in three lines: a header with status icon, pin, title, bookmark, age
 * and unread dot; a one-line body preview; and a footer with source and workspace. A long press
 * opens a per-row popup menu.
 */
@Composable
private fun InboxMessageRow(
    message: InboxMessage,
    textPrimary: Color,
    textSecondary: Color,
    textTertiary: Color,
    textMuted: Color,
    isDark: Boolean,
    onClick: () -> Unit,
    onToggleBookmark: () -> Unit,
    onTogglePin: () -> Unit,
    onMarkRead: () -> Unit,
    onOpenWorkspace: () -> Unit,
) {
    val primary = MaterialTheme.colorScheme.primary
    // The run status is matched case-insensitively, so "Running" and "RUNNING" both switch the row
    // to the pulsing dot.
    val isRunning = message.runStatus.equals("running", ignoreCase = true)
    // Each row owns its menu flag; with the id keys above it follows the message, and it is lost
    // if the row scrolls out and is disposed.
    var menuExpanded by remember { mutableStateOf(false) }

    // Icon and tint come from type and unread state together. For example, a FAILED message that
    // is unread in dark mode gets AssignmentLate tinted CuiDark.warning, while once read it keeps
    // the icon but turns textMuted. Other types swap between the unread and plain chat bubbles and
    // use primary when unread.
    val (typeIcon, typeColor) = when (message.type) {
        InboxMessageType.COMPLETED -> Icons.Outlined.AssignmentTurnedIn to
            if (message.hasUnread) { if (isDark) CuiDark.success else CuiLight.success } else textMuted
        InboxMessageType.FAILED -> Icons.Outlined.AssignmentLate to
            if (message.hasUnread) { if (isDark) CuiDark.warning else CuiLight.warning } else textMuted
        else -> (if (message.hasUnread) Icons.Outlined.MarkChatUnread else Icons.Outlined.ChatBubbleOutline) to
            if (message.hasUnread) primary else textMuted
    }

    // Tap and long press share the whole row; the bookmark star and workspace row below add their
    // own clickables, which take taps inside their bounds.
    Column(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = { menuExpanded = true })
            .padding(horizontal = CuiTokens.Space.s4, vertical = CuiTokens.Space.s3)
            .testTag("inbox_row"),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A running message shows the pulsing success-coloured dot in place of the type icon,
            // so its type is not visible while it runs.
            if (isRunning) {
                Box(
                    Modifier.align(Alignment.CenterVertically).size(CuiTokens.Size.dotSm)
                        .clip(CircleShape)
                        .background(CuiTokens.Color.success(isDark).copy(alpha = runningDotAlpha())),
                )
            } else {
                Icon(
                    typeIcon,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.CenterVertically).size(CuiTokens.Icon.md),
                    tint = typeColor,
                )
            }
            Spacer(Modifier.width(CuiTokens.Space.s2))
            // The pin marker uses the warning colour of the active palette, the same tint as the
            // bookmark star.
            if (message.inboxPinned) {
                Icon(
                    imageVector = Icons.Outlined.PushPin,
                    contentDescription = stringResource(R.string.inbox_pin),
                    modifier = Modifier.align(Alignment.CenterVertically).size(CuiTokens.Icon.sm),
                    tint = if (isDark) CuiDark.warning else CuiLight.warning,
                )
                Spacer(Modifier.width(CuiTokens.Space.s1))
            }
            // Falls back to the title when sourceTaskName is blank, including whitespace-only
            // names. The weight lets the title take the remaining width and ellipsize, so the
            // star, age and unread dot stay visible.
            Text(
                text = message.sourceTaskName.ifBlank { message.title },
                color = textPrimary,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = if (message.hasUnread) FontWeight.SemiBold else FontWeight.Normal,
                ),
                letterSpacing = com.talratra.android.core.theme.CuiTokens.Type.trackingBody,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // The star appears only for bookmarked messages, and tapping it toggles the bookmark,
            // so it works as an unbookmark control, matching its content description.
            if (message.bookmarked) {
                Spacer(Modifier.width(CuiTokens.Space.s2))
                Icon(
                    imageVector = Icons.Outlined.StarBorder,
                    contentDescription = stringResource(R.string.inbox_unbookmark),
                    modifier = Modifier.align(Alignment.CenterVertically).size(CuiTokens.Icon.md).clickable(onClick = onToggleBookmark),
                    tint = if (isDark) CuiDark.warning else CuiLight.warning,
                )
            }
            Spacer(Modifier.width(CuiTokens.Space.s2))
            // The age text is computed during composition from the wall clock, so it changes only
            // when this row recomposes, not as time passes on its own.
            Text(
                text = timeAgo(message.createdAt),
                color = textMuted,
                fontSize = com.talratra.android.core.theme.CuiTokens.Type.meta,
                fontWeight = FontWeight.Normal,
                letterSpacing = com.talratra.android.core.theme.CuiTokens.Type.trackingBody,
                lineHeight = com.talratra.android.core.theme.CuiTokens.Type.leadingLg,
                maxLines = 1,
                modifier = Modifier.align(Alignment.CenterVertically),
            )
            // The unread dot is drawn only for unread messages and uses the same primary colour as
            // the unread type icon.
            if (message.hasUnread) {
                Spacer(Modifier.width(CuiTokens.Space.s2))
                Box(
                    Modifier.align(Alignment.CenterVertically).size(CuiTokens.Size.dot)
                        .clip(CircleShape).background(primary),
                )
            }
        }

        Spacer(Modifier.height(CuiTokens.Space.s2))

        // The body preview is indented by titleIndent so it lines up under the title rather than
        // under the status icon.
        Text(
            text = message.body,
            color = if (message.hasUnread) textPrimary else textSecondary,
            fontSize = com.talratra.android.core.theme.CuiTokens.Type.body,
            fontWeight = FontWeight.Normal,
            letterSpacing = com.talratra.android.core.theme.CuiTokens.Type.trackingBody,
            lineHeight = com.talratra.android.core.theme.CuiTokens.Type.leadingMd,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.padding(start = CuiTokens.Size.titleIndent),
        )

        Spacer(Modifier.height(CuiTokens.Space.s2))

        // SpaceBetween pushes the source label to the start and the workspace label to the end of
        // the footer.
        Row(
            Modifier.fillMaxWidth().padding(start = CuiTokens.Size.titleIndent),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The source label uses sourceName, or sourceTaskName when sourceName is blank. It
                // is hidden if that value is blank or contains '{'. For example, sourceName "" and
                // sourceTaskName "Nightly" shows "Nightly".
                if (message.sourceName.ifBlank { message.sourceTaskName }.isNotBlank() &&
                    !message.sourceName.ifBlank { message.sourceTaskName }.contains('{')
                ) {
                    Icon(
                        Icons.Outlined.ViewKanban,
                        contentDescription = null,
                        modifier = Modifier.size(CuiTokens.Icon.sm),
                        tint = textTertiary,
                    )
                    Spacer(Modifier.width(CuiTokens.Space.s1))
                    Text(
                        text = message.sourceName.ifBlank { message.sourceTaskName },
                        color = textTertiary,
                        fontSize = com.talratra.android.core.theme.CuiTokens.Type.caption,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // The click handler is attached whether or not a name is shown; when the name is
            // hidden the row has no content to tap.
            Row(
                modifier = Modifier.clickable(onClick = onOpenWorkspace).testTag("inbox_workspace"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // isNullOrBlank lets Kotlin smart-cast workspaceName to non-null String for the
                // Text below. Names containing '{' are hidden just like blank ones.
                if (!message.workspaceName.isNullOrBlank() && !message.workspaceName.contains('{')) {
                    Icon(
                        Icons.Outlined.Folder,
                        contentDescription = null,
                        modifier = Modifier.size(CuiTokens.Icon.sm),
                        tint = textTertiary,
                    )
                    Spacer(Modifier.width(CuiTokens.Space.s1))
                    Text(
                        text = message.workspaceName,
                        color = textTertiary,
                        fontSize = com.talratra.android.core.theme.CuiTokens.Type.caption,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }

    // The popup exists only while this row's menu flag is set, so at most one menu per row can be
    // open.
    if (menuExpanded) {
        // focusable = true makes the popup take focus so back presses and outside taps reach
        // onDismissRequest, which closes the menu.
        Popup(
            alignment = Alignment.Center,
            onDismissRequest = { menuExpanded = false },
            properties = PopupProperties(focusable = true),
        ) {
            Surface(
                shape = RoundedCornerShape(CuiTokens.Radius.lg),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = CuiTokens.Elevation.raised,
                shadowElevation = CuiTokens.Elevation.modal,
                border = BorderStroke(CuiTokens.Line.hairline, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Column(Modifier.padding(vertical = CuiTokens.Space.s2)) {
                    // Every menu action clears menuExpanded before calling its callback, so the
                    // popup closes even if the callback updates state that recomposes the row.
                    InboxMenuItem(
                        icon = Icons.Outlined.PushPin,
                        tint = primary,
                        label = stringResource(
                            if (message.inboxPinned) R.string.inbox_unpin else R.string.inbox_pin,
                        ),
                        onClick = {
                            menuExpanded = false
                            onTogglePin()
                        },
                    )
                    InboxMenuItem(
                        icon = if (message.bookmarked) Icons.Outlined.Star else Icons.Outlined.StarBorder,
                        tint = if (isDark) CuiDark.warning else CuiLight.warning,
                        label = stringResource(
                            if (message.bookmarked) R.string.inbox_unbookmark else R.string.inbox_bookmark,
                        ),
                        onClick = {
                            menuExpanded = false
                            onToggleBookmark()
                        },
                    )
                    // Mark-read is offered only for unread messages; the pin and bookmark entries
                    // always appear, with their labels flipped by current state.
                    if (message.hasUnread) {
                        InboxMenuItem(
                            icon = Icons.Outlined.Inbox,
                            tint = textSecondary,
                            label = stringResource(R.string.inbox_mark_read),
                            onClick = {
                                menuExpanded = false
                                onMarkRead()
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one popup menu line: a tinted icon chip followed by a label in onSurface colour, with the
 * whole row as the tap target.
 */
@Composable
internal fun InboxMenuItem(
    icon: ImageVector,
    tint: Color,
    label: String,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = CuiTokens.Space.s4, vertical = CuiTokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The chip background is the icon tint at 12% alpha, so each entry's chip matches its icon
        // colour.
        Box(
            modifier = Modifier
                .size(CuiTokens.Size.chip)
                .clip(RoundedCornerShape(CuiTokens.Radius.sm))
                .background(tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(CuiTokens.Icon.sm),
                tint = tint,
            )
        }
        Spacer(Modifier.width(CuiTokens.Space.s3))
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = com.talratra.android.core.theme.CuiTokens.Type.body,
        )
    }
}


/**
 * Returns the current alpha of a looping fade for the running dot; each call site gets its own
 * transition, so running rows pulse independently.
 */
@Composable
private fun runningDotAlpha(): Float {
    val transition = rememberInfiniteTransition(label = "running")
    // The alpha goes from 1 to 0.35 in 1000 ms and reverses, so one full pulse takes two seconds.
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "runningAlpha",
    )
    return alpha
}

/**
 * Formats how long ago a timestamp was, using the device clock and whole-unit integer division at
 * every step.
 */
@Composable
private fun timeAgo(timestamp: Long): String {
    // A timestamp later than the device clock gives a negative diff, which falls into the "just
    // now" branch.
    val diff = System.currentTimeMillis() - timestamp
    // Truncating to whole minutes: 119,999 ms gives 1 minute, and 59,999 ms gives 0.
    val mins = diff / 60_000
    // Thresholds go up as under one minute, under an hour, under a day, then days. For example,
    // 3,700,000 ms gives 61 minutes, which shows as 1 hour.
    return when {
        // Covers both zero and negative minute counts.
        mins < 1 -> stringResource(R.string.time_ago_just_now)
        mins < 60 -> stringResource(R.string.time_ago_minutes, mins)
        // Hours and days are both truncated: 1,500 minutes is 25 hours, which is not below 24, so
        // it shows as 25 / 24 = 1 day.
        mins / 60 < 24 -> stringResource(R.string.time_ago_hours, mins / 60)
        else -> stringResource(R.string.time_ago_days, mins / 60 / 24)
    }
}
