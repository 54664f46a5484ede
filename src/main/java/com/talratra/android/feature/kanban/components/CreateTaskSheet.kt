/*
 * Shows a modal bottom sheet for choosing a workspace, an assistant and a model, then hands those
 * three choices to onConfirm. Option lists come from ChatSettingsViewModel state. The selections
 * live in local remembered state that starts null and is seeded by effects once the lists arrive.
 * Each field row toggles an inline CuiOptionPicker. The model shown and sent is derived from the
 * explicit choice, the model list and the selected assistant's connector. Dismissal, by scrim,
 * swipe or close button, only calls onDismiss, so the caller decides when the sheet leaves
 * composition.
 */
package com.talratra.android.feature.kanban.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Assistant
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.hilt.navigation.compose.hiltViewModel
import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.ui.components.CuiOption
import com.talratra.android.core.ui.components.CuiOptionPicker
import com.talratra.android.feature.chat.ChatSettingsViewModel

@Composable
fun CreateTaskSheet(
    onConfirm: (workspace: String, assistantId: String, model: String?) -> Unit,
    onDismiss: () -> Unit,
    presetAssistantId: String? = null,
    viewModel: ChatSettingsViewModel = hiltViewModel(),
) {
    // Every change to the view model state recomposes the sheet, which re-runs the seeding effects
    // below whenever their keys change.
    val state by viewModel.state.collectAsState()
    // Dark mode is inferred from the theme surface matching the dark menu background.
    val isDarkTheme = MaterialTheme.colorScheme.surface == CuiDark.bgMenu
    val bgMenu = if (isDarkTheme) CuiDark.bgMenu else CuiLight.bgMenu
    val border = if (isDarkTheme) CuiDark.border else CuiLight.border
    val text = if (isDarkTheme) CuiDark.text else CuiLight.text
    val textGrey = if (isDarkTheme) CuiDark.textGrey else CuiLight.textGrey
    val accent = MaterialTheme.colorScheme.primary

    // The three selections start null and are filled by effects; null means nothing chosen yet,
    // and the effects only write while a value is still null.
    var selectedWorkspaceId by remember { mutableStateOf<String?>(null) }
    var selectedAssistantId by remember { mutableStateOf<String?>(null) }
    var selectedModel by remember { mutableStateOf<String?>(null) }
    var showWorkspacePicker by remember { mutableStateOf(false) }
    var showAssistantPicker by remember { mutableStateOf(false) }
    var showModelPicker by remember { mutableStateOf(false) }

    // This runs again whenever the workspace list changes but never overwrites an existing choice;
    // with an empty list the id stays null and confirm later sends an empty string.
    LaunchedEffect(state.workspaces) {
        if (selectedWorkspaceId == null) {
            selectedWorkspaceId = state.workspaces.firstOrNull()?.id
        }
    }

    // The order is preset, then the default if that id is in the list, then the first assistant.
    // For example, with assistants [a, b], default "c" and no preset, "c" is rejected and "a" is
    // picked. A preset id is taken without checking it against the list. Nothing happens while the
    // list is empty.
    LaunchedEffect(state.assistants, state.defaultAssistantId, presetAssistantId) {
        if (selectedAssistantId == null && state.assistants.isNotEmpty()) {
            selectedAssistantId = presetAssistantId
                ?: state.defaultAssistantId
                ?.takeIf { id -> state.assistants.any { it.assistantId == id } }
                ?: state.assistants.firstOrNull()?.assistantId
        }
    }

    // This is null when the selected id is not in the list, for example a preset id the state does
    // not contain; the field then shows the raw id.
    val selectedAssistant = state.assistants.firstOrNull { it.assistantId == selectedAssistantId }

    // This seeds the model from the first resolved assistant's connector only while no model is
    // set. Later assistant switches are handled in the assistant picker's onSelect instead.
    LaunchedEffect(selectedAssistant) {
        if (selectedModel == null) {
            selectedModel = selectedAssistant?.connector
        }
    }

    // A model choice only sticks if it is still offered; otherwise fall back to the assistant's connector.
    val effectiveModelValue = selectedModel
        ?.takeIf { value -> state.models.any { it.value == value } }
        ?: selectedAssistant?.connector
        ?: selectedModel
    // Example: selectedModel "x" is not in the models, and the connector "c" is, with label "C".
    // The effective value is then "c" and the label is "C". If "c" were missing from the models
    // too, the label would fall back to "c" itself, and to null if it is blank.
    val selectedModelLabel = state.models.firstOrNull { it.value == effectiveModelValue }?.label
        ?: effectiveModelValue
            ?.takeIf { it.isNotBlank() }

    // A blank workspace name falls back to its id. With no match the label is empty, and the field
    // text below swaps that for the unbound string.
    val selectedWorkspace = state.workspaces.firstOrNull { it.id == selectedWorkspaceId }
    val workspaceLabel = selectedWorkspace?.name?.ifBlank { selectedWorkspace.id } ?: ""

    // Starting depends only on there being assistants. A missing workspace or model does not
    // disable the button.
    val canStart = state.assistants.isNotEmpty()

    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The dark theme gets the stronger scrim token.
    val scrim = if (isDarkTheme) CuiTokens.Color.scrim50() else CuiTokens.Color.scrim35()

    // A swipe or scrim tap only calls onDismiss; the sheet stays composed until the caller stops
    // showing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(
            topStart = CuiTokens.Radius.lg,
            topEnd = CuiTokens.Radius.lg,
            bottomStart = CuiTokens.Radius.none,
            bottomEnd = CuiTokens.Radius.none,
        ),
        containerColor = bgMenu,
        contentColor = text,
        tonalElevation = CuiTokens.Elevation.flat,
        scrimColor = scrim,
    ) {
        // The test tags here and below let UI tests find the sheet, each field, each picker and
        // the start button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = CuiTokens.Space.s6)
                .testTag("board_create_task_sheet"),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = CuiTokens.Space.s2, vertical = CuiTokens.Space.s1),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This fills the leading slot opposite the close button, so the weighted title
                // sits between two fixed-size items.
                Spacer(Modifier.size(CuiTokens.Size.emptyIcon))
                Text(
                    text = stringResource(R.string.kanban_create_task),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The close button calls onDismiss directly without animating the sheet state, the
                // same as a scrim dismissal.
                IconButton(onClick = onDismiss) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = stringResource(R.string.cd_close),
                    )
                }
            }

            Divider(thickness = CuiTokens.Line.regular, color = border)

            CreateFieldLabel(stringResource(R.string.settings_label_workspace))
            // Tapping toggles the workspace picker, so a second tap closes it again. The picker is
            // composed inline just below this row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = { showWorkspacePicker = !showWorkspacePicker })
                    .padding(horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Space.s2)
                    .testTag("board_create_workspace_field"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(CuiTokens.Size.iconAction),
                    tint = textGrey,
                )
                Spacer(Modifier.width(CuiTokens.Space.s2))
                // An empty label, meaning no workspace selected or resolved, shows the unbound
                // string.
                Text(
                    text = workspaceLabel.ifBlank { stringResource(R.string.settings_unbound) },
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    imageVector = Icons.Filled.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.size(CuiTokens.Size.iconMenu),
                )
            }
            // The picker is built only while it is open, so the grouping below is recomputed on
            // each recomposition while it is visible.
            if (showWorkspacePicker) {
                val unknownNode = stringResource(R.string.workspace_group_unknown_node)
                // Workspaces are grouped per node; each group is labelled "node · os/arch".
                val workspacesByNode = state.workspaces.groupBy { it.node ?: it.nodeName ?: unknownNode }
                val options = workspacesByNode.values.flatMap { wsList ->
                    val first = wsList.first()
                    // Example: nodeName "Build", nodeOs "linux" and nodeArch "arm64" give "Build ·
                    // linux/arm64". A null arch gives "Build · linux". A blank or null OS drops
                    // the suffix entirely, even when an arch is present.
                    val groupParts = buildList {
                        add(first.nodeName ?: first.node ?: unknownNode)
                        if (!first.nodeOs.isNullOrBlank()) {
                            add(listOfNotNull(first.nodeOs, first.nodeArch).joinToString("/"))
                        }
                    }
                    val group = groupParts.joinToString(" \u00b7 ")
                    // Options use the raw workspace name, so a blank name shows blank here, unlike
                    // the field, which falls back to the id.
                    wsList.map { workspace ->
                        CuiOption(
                            value = workspace.id,
                            label = workspace.name,
                            selected = workspace.id == selectedWorkspaceId,
                            icon = Icons.Filled.Folder,
                            group = group,
                        )
                    }
                }
                // onSelect only records the id. Closing the picker goes through onDismiss, which
                // clears the flag.
                CuiOptionPicker(
                    title = stringResource(R.string.kanban_create_step_workspace),
                    options = options,
                    onSelect = {
                        selectedWorkspaceId = it
                    },
                    emptyText = stringResource(R.string.kanban_create_no_workspace),
                    onDismiss = { showWorkspacePicker = false },
                    modifier = Modifier.testTag("board_create_workspace_picker"),
                    optionRowTag = "board_create_workspace_option",
                )
            }
            Divider(thickness = CuiTokens.Line.regular, color = border)

            CreateFieldLabel(stringResource(R.string.settings_label_assistant))
            // With a preset assistant the row is not clickable, so the picker cannot open and the
            // preset choice is fixed.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        enabled = presetAssistantId == null,
                        onClick = { showAssistantPicker = !showAssistantPicker },
                    )
                    .padding(horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Space.s2)
                    .testTag("board_create_assistant_field"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Assistant,
                    contentDescription = null,
                    modifier = Modifier.size(CuiTokens.Size.iconAction),
                    tint = textGrey,
                )
                Spacer(Modifier.width(CuiTokens.Space.s2))
                // The text falls back from the assistant name to a non-blank raw id and then to
                // the unbound string.
                Text(
                    text = selectedAssistant?.name
                        ?: selectedAssistantId
                            ?.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.settings_unbound),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The dropdown arrow is hidden when the assistant is locked by a preset, matching
                // the disabled click.
                if (presetAssistantId == null) {
                    Icon(
                        imageVector = Icons.Filled.ArrowDropDown,
                        contentDescription = null,
                        modifier = Modifier.size(CuiTokens.Size.iconMenu),
                    )
                }
            }
            if (showAssistantPicker) {
                CuiOptionPicker(
                    title = stringResource(R.string.picker_title_assistant),
                    options = state.assistants.map {
                        // An assistant without a name is listed under its id.
                        CuiOption(
                            value = it.assistantId,
                            label = it.name ?: it.assistantId,
                            selected = it.assistantId == selectedAssistantId,
                            icon = Icons.Filled.Assistant,
                        )
                    },
                    onSelect = {
                        val selectedAgent = state.assistants.firstOrNull { assistant -> assistant.assistantId == it }
                        if (it != selectedAssistantId) {
                            // Re-selecting the current assistant changes nothing. Switching resets
                            // the model to the new assistant's connector, or keeps the previous
                            // model if that assistant has no connector or is not in the list.
                            selectedAssistantId = it
                            selectedModel = selectedAgent?.connector ?: selectedModel
                        }
                    },
                    emptyText = stringResource(R.string.kanban_create_no_assistant),
                    onDismiss = { showAssistantPicker = false },
                    modifier = Modifier.testTag("board_create_assistant_picker"),
                    optionRowTag = "board_create_assistant_option",
                )
            }
            Divider(thickness = CuiTokens.Line.regular, color = border)

            CreateFieldLabel(stringResource(R.string.settings_label_model))
            // The model field is always clickable, even when an assistant is preset.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = { showModelPicker = !showModelPicker })
                    .padding(horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Space.s2)
                    .testTag("board_create_model_field"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Psychology,
                    contentDescription = null,
                    modifier = Modifier.size(CuiTokens.Size.iconAction),
                    tint = textGrey,
                )
                Spacer(Modifier.width(CuiTokens.Space.s2))
                // selectedModelLabel is null only when the effective value is null or blank. The
                // raw selection then gets a chance before the unbound string.
                Text(
                    text = selectedModelLabel
                        ?: selectedModel?.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.settings_unbound),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    imageVector = Icons.Filled.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.size(CuiTokens.Size.iconMenu),
                )
            }
            if (showModelPicker) {
                // Each option's selection mark compares against the effective value, so the
                // fallback connector appears selected when the explicit choice is no longer
                // offered.
                CuiOptionPicker(
                    title = stringResource(R.string.picker_title_model),
                    options = state.models.map { provider ->
                        CuiOption(
                            value = provider.value,
                            label = provider.label.takeIf { it.isNotBlank() } ?: provider.value,
                            selected = provider.value == effectiveModelValue,
                            icon = Icons.Filled.Psychology,
                        )
                    },
                    onSelect = {
                        selectedModel = it
                    },
                    emptyText = stringResource(R.string.kanban_create_no_model),
                    onDismiss = { showModelPicker = false },
                    modifier = Modifier.testTag("board_create_model_picker"),
                    optionRowTag = "board_create_model_option",
                )
            }
            Divider(thickness = CuiTokens.Line.regular, color = border)

            // Unset ids are sent as empty strings, and the model may be null. The sheet itself is
            // not closed here.
            Button(
                onClick = {
                    onConfirm(selectedWorkspaceId.orEmpty(), selectedAssistantId.orEmpty(), effectiveModelValue)
                },
                enabled = canStart,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Space.s1)
                    .testTag("board_create_start_btn"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accent,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    disabledContainerColor = accent.copy(alpha = 0.4f),
                    disabledContentColor = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f),
                ),
            ) {
                Text(stringResource(R.string.kanban_create_start_session))
            }
        }
    }
}

/**
 * A small section heading placed above each field row, indented to line up with the row's start
 * padding.
 */
@Composable
private fun CreateFieldLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(
            start = CuiTokens.Space.s5,
            top = CuiTokens.Space.s3,
        ),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
