/*
 * Renders the detail page for one assistant. The screen collects the view model's state, starts a
 * load whenever `id` changes, and shows a spinner, an error message or the overview content. The
 * overview is one scrolling column: a centred header with avatar, name, description and a
 * start-chat button, then cards built from `OverviewCard` and filled with `KvRow`, `StatusRow` and
 * `TagsRow` lines. Pressing the button only sets a local flag that opens `CreateTaskSheet`.
 * Confirming the sheet passes the agent, model and workspace, wrapped with `onStartChat` in a
 * `StartChatAction`, to `viewModel.startChat`. A dark-theme flag decides which design-token
 * colours the composables use.
 */
package com.talratra.android.feature.assistants.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.hilt.navigation.compose.hiltViewModel
import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.ui.components.AssistantAvatar
import com.talratra.android.core.ui.components.CuiTopAppBar
import com.talratra.android.data.assistants.Agent
import com.talratra.android.feature.chat.components.MarkdownText
import com.talratra.android.feature.kanban.components.CreateTaskSheet

/**
 * Agent / Assistant 详情页。
 *
 * 内容即"概览"：助手头像、名称、介绍与信息卡片。
 *
 * 顶部文字区内嵌"发起对话"按钮：点击弹出 [CreateTaskSheet]，选择 workspace + model 后
 * 通过 [AssistantsDetailViewModel.startChat] 创建对话，并回调 [onStartChat]。
 */
@Composable
fun AssistantsDetailScreen(
    id: String,
    onStartChat: (conversationId: String, agent: Agent, model: String?, workspaceId: String?, columnId: String?) -> Unit,
    viewModel: AssistantsDetailViewModel = hiltViewModel(),
) {
    // Each new state emission recomposes the screen, so the loading, error and content branches
    // below always follow the latest state.
    val state by viewModel.state.collectAsState()
    // Dark mode is found by checking whether the theme's surface colour equals `CuiDark.bgMenu`.
    // Any other surface colour selects the light tokens, so this check must follow any change to
    // the dark palette.
    val isDark = MaterialTheme.colorScheme.surface == CuiDark.bgMenu
    val bg = if (isDark) CuiDark.neoBgContent else CuiLight.neoBgContent

    // Set to true by the header button and cleared by either sheet callback. It is held with
    // `remember`, so it lives only as long as this composition.
    var createOpen by remember { mutableStateOf(false) }

    // Keyed on `id`: the load runs on first composition and again only when a different id
    // arrives. Ordinary recompositions do not reload.
    LaunchedEffect(id) { viewModel.load(id) }

    // Copied to a local so that the `!= null` checks in the `when` and in the sheet condition
    // smart-cast it to a non-null `Agent`.
    val agent = state.agent

    // The title falls back to the generic string resource while there is no agent, which covers
    // loading and error.
    Scaffold(
        topBar = { CuiTopAppBar(agent?.name ?: stringResource(R.string.title_assistant_detail)) },
        containerColor = bg,
        // content 只扣除顶部状态栏的 inset。
        contentWindowInsets = WindowInsets.statusBars.only(WindowInsetsSides.Top),
    ) { padding ->
        when {
            // Branch order sets priority: loading wins over an error, and an error wins over a
            // loaded agent. When nothing is loading, there is no error and the agent is null, no
            // branch matches and the content area stays empty.
            state.isLoading -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // `state.error` is read again through the state object, which blocks a smart cast, so
            // `orEmpty()` supplies the non-null `String` that `Text` needs.
            state.error != null -> {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    Text(
                        state.error.orEmpty(),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(CuiTokens.Space.s8),
                    )
                }
            }
            // The avatar URL is resolved through the view model from the raw `agent.avatar` on
            // every recomposition of this branch. The button callback only opens the sheet and
            // does not start a chat itself.
            agent != null -> {
                OverviewContent(
                    agent = agent,
                    modelLabel = state.modelLabel,
                    isDark = isDark,
                    avatarUrl = viewModel.resolveAvatarUrl(agent.avatar),
                    onStartChat = { createOpen = true },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                )
            }
        }
    }

    // The sheet is placed outside the `Scaffold` and shown only while the flag is set and an agent
    // is loaded.
    if (createOpen && agent != null) {
        // The confirm callback ignores its second argument. It clears the flag before calling
        // `startChat`, so the sheet closes whatever the chat request returns. `presetAssistantId`
        // hands the current agent's id to the sheet.
        CreateTaskSheet(
            onConfirm = { workspaceId, _, model ->
                createOpen = false
                viewModel.startChat(agent, StartChatAction(onStartChat, agent, model, workspaceId))
            },
            onDismiss = { createOpen = false },
            presetAssistantId = agent.assistantId,
        )
    }
}

/**
 * Stateless: everything it shows comes from its parameters. Here `onStartChat` is the
 * open-the-sheet lambda, not the navigation callback.
 */
@Composable
private fun OverviewContent(
    agent: Agent,
    modelLabel: String?,
    isDark: Boolean,
    avatarUrl: String?,
    onStartChat: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val textPrimary = CuiTokens.Color.textPrimary(isDark)
    val textSecondary = CuiTokens.Color.textSecondary(isDark)
    // Falls back to `assistantId` only when `name` is null. An empty, non-null name is used as is.
    // For example, `name = null` with assistantId `"a1"` displays `"a1"`.
    val displayName = agent.name ?: agent.assistantId
    val bgCard = CuiTokens.Color.bgCard(isDark)

    // 头部与信息卡片整列一起滚动。
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState()),
    ) {
        // 顶部头部块：居中展示头像、名字、描述与发起对话按钮。
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Space.s4),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AssistantAvatar(
                avatarUrl = avatarUrl,
                name = displayName,
                isDark = isDark,
                size = CuiTokens.Size.profileAvatar,
            )
            Spacer(Modifier.height(CuiTokens.Space.s3))
            Text(
                displayName,
                style = MaterialTheme.typography.titleMedium,
                color = textPrimary,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // `isNullOrBlank` also smart-casts `description` to `String` for the `Text` below. The
            // spacer sits inside the check, so a missing description leaves no extra gap.
            if (!agent.description.isNullOrBlank()) {
                Spacer(Modifier.height(CuiTokens.Space.s2))
                Text(
                    agent.description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary,
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(CuiTokens.Space.s4))
            // The button fills the header width minus its own `s5` side padding, which adds to the
            // header column's `s5` padding.
            Button(
                onClick = onStartChat,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = CuiTokens.Space.s5),
                shape = RoundedCornerShape(CuiTokens.Radius.md),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                ),
            ) {
                // The content description is null because the label text next to the icon already
                // names the action.
                Icon(Icons.AutoMirrored.Filled.Chat, null)
                Spacer(Modifier.width(CuiTokens.Space.s2))
                Text(stringResource(R.string.assistant_detail_start_chat))
            }
        }
        // Separates the header block from the information cards beneath it.
        Divider(
            thickness = CuiTokens.Line.regular,
            color = CuiTokens.Color.borderLight(isDark),
        )

        // 信息卡：能力说明（非空时）与基本信息。
        if (!agent.capabilities.isNullOrBlank()) {
            // The capabilities card appears only for non-blank text, and that text is rendered as
            // Markdown rather than plain text.
            OverviewCard(
                title = stringResource(R.string.assistant_detail_overview_capabilities),
                bgCard = bgCard,
                isDark = isDark,
            ) {
                MarkdownText(text = agent.capabilities)
            }
        }
        OverviewCard(
            title = stringResource(R.string.assistant_detail_overview_general),
            bgCard = bgCard,
            isDark = isDark,
        ) {
            // A null `modelLabel` shows as `"-"`, so the model row is always present.
            KvRow(
                label = stringResource(R.string.assistant_detail_label_model),
                value = modelLabel ?: "-",
                textPrimary = textPrimary,
                textSecondary = textSecondary,
                isDark = isDark,
            )
            // The tags row is skipped for both a null list and an empty list.
            if (!agent.tags.isNullOrEmpty()) TagsRow(agent.tags, isDark, textSecondary)
            // The `== true` comparisons map a null flag to false, so a missing `automated`,
            // `mentionable` or `sandbox` value shows the disabled wording.
            StatusRow(
                label = stringResource(R.string.assistant_detail_label_automation),
                enabled = agent.automated == true,
                enabledText = stringResource(R.string.assistant_detail_status_enabled),
                disabledText = stringResource(R.string.assistant_detail_status_disabled),
                textPrimary = textPrimary,
                textSecondary = textSecondary,
                isDark = isDark,
            )
            StatusRow(
                label = stringResource(R.string.assistant_detail_label_mentions),
                enabled = agent.mentionable == true,
                enabledText = stringResource(R.string.assistant_detail_status_allowed),
                disabledText = stringResource(R.string.assistant_detail_status_disallowed),
                textPrimary = textPrimary,
                textSecondary = textSecondary,
                isDark = isDark,
            )
            StatusRow(
                label = stringResource(R.string.assistant_detail_label_sandbox),
                enabled = agent.sandbox == true,
                enabledText = stringResource(R.string.assistant_detail_status_yes),
                disabledText = stringResource(R.string.assistant_detail_status_no),
                textPrimary = textPrimary,
                textSecondary = textSecondary,
                isDark = isDark,
            )
            // Shown only for built-in agents. `enabled` is fixed to true, so `disabledText` is
            // never displayed here.
            if (agent.builtIn == true) {
                StatusRow(
                    label = stringResource(R.string.assistant_detail_label_builtin),
                    enabled = true,
                    enabledText = stringResource(R.string.assistant_detail_status_yes),
                    disabledText = stringResource(R.string.assistant_detail_status_no),
                    textPrimary = textPrimary,
                    textSecondary = textSecondary,
                    isDark = isDark,
                )
            }
            // The read-only row is hidden for built-in agents. With `builtIn = true` and `readonly
            // = true`, only the built-in row appears; with `builtIn = null` and `readonly = true`,
            // only the read-only row appears.
            if (agent.builtIn != true && agent.readonly == true) {
                StatusRow(
                    label = stringResource(R.string.assistant_detail_label_readonly),
                    enabled = true,
                    enabledText = stringResource(R.string.assistant_detail_status_yes),
                    disabledText = stringResource(R.string.assistant_detail_status_no),
                    textPrimary = textPrimary,
                    textSecondary = textSecondary,
                    isDark = isDark,
                )
            }
        }
    }
}

/** 信息卡：标题加自定义内容。 */
@Composable
private fun OverviewCard(
    title: String,
    bgCard: Color,
    isDark: Boolean,
    body: @Composable ColumnScope.() -> Unit,
) {
    // Outer padding of `s3`/`s2` spaces the cards from the screen edges and from each other.
    // Elevation uses the flat token, so the colour alone sets the card apart.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CuiTokens.Space.s3, vertical = CuiTokens.Space.s2),
        shape = RoundedCornerShape(CuiTokens.Radius.sm),
        colors = CardDefaults.cardColors(containerColor = bgCard),
        elevation = CardDefaults.cardElevation(
            defaultElevation = CuiTokens.Elevation.flat,
        ),
    ) {
        Column(
            Modifier.padding(
                horizontal = CuiTokens.Space.s4,
                vertical = CuiTokens.Space.s3,
            ),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                color = CuiTokens.Color.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(CuiTokens.Space.s2))
            // The caller's content runs in the inner `ColumnScope`, stacked below the title and
            // its spacer.
            body()
        }
    }
}

@Composable
private fun KvRow(
    label: String,
    value: String,
    textPrimary: androidx.compose.ui.graphics.Color,
    textSecondary: androidx.compose.ui.graphics.Color,
    isDark: Boolean,
) {
    // The fixed-width spacer is measured first. The rest of the width is split 35/65 between label
    // and value. For example, with 300 dp left, the label gets 105 dp and the value 195 dp.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = CuiTokens.Space.s1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 0.35 label weight is shared with `StatusRow` and `TagsRow`, so labels line up down
        // the card. Changing it in one place misaligns the rows.
        Text(
            label,
            modifier = Modifier.weight(0.35f),
            style = MaterialTheme.typography.labelMedium,
            color = textSecondary,
        )
        Spacer(Modifier.width(CuiTokens.Space.s2))
        Text(
            value,
            modifier = Modifier.weight(0.65f),
            style = MaterialTheme.typography.labelMedium,
            color = textPrimary,
        )
    }
}

@Composable
private fun StatusRow(
    label: String,
    enabled: Boolean,
    enabledText: String,
    disabledText: String,
    textPrimary: androidx.compose.ui.graphics.Color,
    textSecondary: androidx.compose.ui.graphics.Color,
    isDark: Boolean,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = CuiTokens.Space.s1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(0.35f),
            style = MaterialTheme.typography.labelMedium,
            color = textSecondary,
        )
        Spacer(Modifier.width(CuiTokens.Space.s2))
        // When enabled, the icon and text both use the success colour. When disabled, the icon is
        // muted and the text uses the secondary colour. The status text has no weight, so it takes
        // its natural width after the icon.
        Icon(
            imageVector = if (enabled) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
            contentDescription = null,
            modifier = Modifier.size(CuiTokens.Icon.sm),
            tint = if (enabled) CuiTokens.Color.success(isDark) else CuiTokens.Color.textMuted(isDark),
        )
        Spacer(Modifier.width(CuiTokens.Space.s1))
        Text(
            text = if (enabled) enabledText else disabledText,
            style = MaterialTheme.typography.labelMedium,
            color = if (enabled) CuiTokens.Color.success(isDark) else textSecondary,
        )
    }
}

/**
 * `FlowRow` is marked experimental in the layout library, so this opt-in is required to call it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TagsRow(
    tags: List<String>,
    isDark: Boolean,
    textSecondary: androidx.compose.ui.graphics.Color,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = CuiTokens.Space.s1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.assistant_detail_label_tags),
            modifier = Modifier.weight(0.35f),
            style = MaterialTheme.typography.labelMedium,
            color = textSecondary,
        )
        Spacer(Modifier.width(CuiTokens.Space.s2))
        // Chips wrap onto further lines within the 65% value share. `s1` spacing is applied both
        // between chips and between wrapped lines.
        FlowRow(
            modifier = Modifier.weight(0.65f),
            horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s1),
            verticalArrangement = Arrangement.spacedBy(CuiTokens.Space.s1),
        ) {
            tags.forEach { tag ->
                Surface(
                    shape = RoundedCornerShape(CuiTokens.Radius.full),
                    color = CuiTokens.Color.surfaceHover(isDark),
                ) {
                    // Each chip is limited to one line with an ellipsis, so a tag longer than the
                    // available width is cut off instead of growing taller.
                    Text(
                        tag,
                        modifier = Modifier.padding(
                            horizontal = CuiTokens.Size.tagPadH,
                            vertical = CuiTokens.Size.tagPadV,
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        color = textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
