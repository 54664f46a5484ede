/*
 * Renders a chat settings sheet where the user picks an assistant and a model, sees the workspace
 * name read-only, and returns both picks through onApply when Done is tapped. The picks live in
 * local remembered state seeded from the initial arguments, while the choices come from
 * ChatSettingsState. Each picker is shown only while its expanded flag is true, and its onDismiss
 * clears that flag. Inside the sheet a blank string means no selection, and it is turned back into
 * null only at apply time.
 */
package com.talratra.android.feature.chat.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Assistant
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.ui.components.CuiOption
import com.talratra.android.core.ui.components.CuiOptionPicker
import com.talratra.android.feature.chat.ChatSettingsState

@Composable
fun ChatSettingsSheetContent(
    state: ChatSettingsState,
    initialAssistantId: String?,
    initialModel: String?,
    workspaceName: String,
    onApply: (assistantId: String?, model: String?) -> Unit,
) {
    // remember has no key, so later changes to the initial arguments do not reset these values;
    // null is stored as an empty string so that blank always means unset.
    var selectedAssistantId by remember { mutableStateOf(initialAssistantId.orEmpty()) }
    var selectedModel by remember { mutableStateOf(initialModel.orEmpty()) }

    // This re-runs whenever initialAssistantId changes, but it copies the value only while nothing
    // is selected. So an initial value that arrives late still fills an empty field without
    // overwriting a choice already made: null at first, then "a1", leaves selectedAssistantId as
    // "a1".
    LaunchedEffect(initialAssistantId) {
        if (selectedAssistantId.isBlank() && !initialAssistantId.isNullOrBlank()) selectedAssistantId = initialAssistantId
    }
    LaunchedEffect(initialModel) {
        if (selectedModel.isBlank() && !initialModel.isNullOrBlank()) selectedModel = initialModel
    }

    // This is null when the selected id is blank or is not in state.assistants, which also turns
    // off the connector fallback below.
    val assistant = state.assistants.firstOrNull { it.assistantId == selectedAssistantId }
    val selectedModelExists = state.models.any { it.value == selectedModel }
    // An unknown model falls back to the selected assistant's connector.
    val effectiveModel = if (selectedModelExists) selectedModel else assistant?.connector ?: selectedModel
    // The text comes from the effective model's label when it is listed, otherwise from its raw
    // value if not blank, otherwise null. For example, selectedModel "x" is unlisted and the
    // assistant's connector is "c", so effectiveModel is "c" and its label is shown if "c" is
    // listed. effectiveModel drives only the display and the picker highlight, because onApply
    // sends selectedModel.
    val modelLabel = state.models.firstOrNull { it.value == effectiveModel }?.label ?: effectiveModel.takeIf { it.isNotBlank() }
    // expertExpanded opens and closes the assistant picker.
    var expertExpanded by remember { mutableStateOf(false) }
    var modelExpanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Space.s2),
    ) {
        SettingsFieldLabel(stringResource(R.string.settings_label_assistant))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expertExpanded = true }
                .padding(vertical = CuiTokens.Space.s2)
                .testTag("settings_assistant_field"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Assistant, null, modifier = Modifier.size(CuiTokens.Icon.md), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(CuiTokens.Space.s2))
            // The assistant's name is shown first, then the raw id when the assistant is unknown,
            // then the unbound string when nothing is selected.
            Text(
                text = assistant?.name ?: selectedAssistantId.takeIf { it.isNotBlank() } ?: stringResource(R.string.settings_unbound),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            Icon(Icons.Filled.ArrowDropDown, null, modifier = Modifier.size(CuiTokens.Icon.md))
        }
        if (expertExpanded) {
            // In onSelect, the first `it` inside takeIf is the current model and the later `it` is
            // the new assistant id. With selectedModel blank, choosing an assistant whose
            // connector is "c" sets the model to "c", and a null connector leaves it blank.
            // Options whose name is null are labelled with their id.
            CuiOptionPicker(
                title = stringResource(R.string.picker_title_assistant),
                options = state.assistants.map { CuiOption(it.assistantId, it.name ?: it.assistantId, selected = it.assistantId == selectedAssistantId, icon = Icons.Filled.Assistant) },
                // Keeps a valid chosen model, otherwise switches to the new assistant's connector.
                onSelect = { selectedAssistantId = it; selectedModel = selectedModel.takeIf { it.isNotBlank() && state.models.any { m -> m.value == it } } ?: state.assistants.firstOrNull { a -> a.assistantId == it }?.connector.orEmpty() },
                onDismiss = { expertExpanded = false },
                emptyText = stringResource(R.string.settings_empty_assistants),
            )
        }
        Divider()

        SettingsFieldLabel(stringResource(R.string.settings_label_model))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { modelExpanded = true }
                .padding(vertical = CuiTokens.Space.s2)
                .testTag("settings_model_field"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Psychology, null, modifier = Modifier.size(CuiTokens.Icon.md), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(CuiTokens.Space.s2))
            // The selectedModel fallback is reached when effectiveModel has no label. For example,
            // an unlisted "x" with a blank connector gives a blank effectiveModel and a null
            // label, so "x" is shown as typed.
            Text(
                text = modelLabel ?: selectedModel.takeIf { it.isNotBlank() } ?: stringResource(R.string.settings_unbound),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            Icon(Icons.Filled.ArrowDropDown, null, modifier = Modifier.size(CuiTokens.Icon.md))
        }
        if (modelExpanded) {
            // The highlight follows effectiveModel, so an assistant's connector is marked as
            // selected before any model has been picked explicitly. Blank labels fall back to the
            // model value.
            CuiOptionPicker(
                title = stringResource(R.string.picker_title_model),
                options = state.models.map { CuiOption(it.value, it.label.ifBlank { it.value }, selected = it.value == effectiveModel, icon = Icons.Filled.Psychology) },
                onSelect = { selectedModel = it },
                onDismiss = { modelExpanded = false },
                emptyText = stringResource(R.string.settings_empty_models),
            )
        }
        Divider()

        SettingsFieldLabel(stringResource(R.string.settings_label_workspace))
        // This row has no click handler, because the workspace is only displayed here and is not
        // part of what onApply returns.
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = CuiTokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Folder, null, modifier = Modifier.size(CuiTokens.Icon.md), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(CuiTokens.Space.s2))
            Text(text = workspaceName.takeIf { it.isNotBlank() } ?: stringResource(R.string.settings_unbound), modifier = Modifier.testTag("settings_workspace_value"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        }
        Divider()

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = CuiTokens.Space.s3),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Each blank selection is mapped back to null before onApply is called. clickable
            // comes after padding in the chain, so the tap area is the text inside the padding.
            Text(
                text = stringResource(R.string.btn_done),
                modifier = Modifier
                    .padding(CuiTokens.Space.s2)
                    .testTag("settings_done_btn")
                    .clickable { onApply(selectedAssistantId.takeIf { it.isNotBlank() }, selectedModel.takeIf { it.isNotBlank() }) },
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * Gives the three section headings a shared style, and the top padding separates each heading from
 * the divider above it.
 */
@Composable
private fun SettingsFieldLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = CuiTokens.Space.s3),
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}
