/*
 * Shows update dialogs that follow the state of an UpdateManager. UpdatePromptHost collects the
 * manager's state and passes each user action back to the manager as a callback. UpdatePrompt
 * stays stateless and only maps the current UpdateState to a dialog. A new version offers download
 * or skip, a download shows progress, a missing install permission links to settings, and an error
 * shows its message. Any other state draws nothing, so a dialog closes as soon as the manager
 * moves to such a state.
 */
package com.talratra.android.feature.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.updater.ApkInstaller
import com.talratra.android.core.updater.UpdateManager
import com.talratra.android.core.updater.UpdateState

/** 更新提示宿主：挂一次即可，状态变化自动弹出/收起对话框。 */
@Composable
fun UpdatePromptHost(manager: UpdateManager) {
    // collectAsState recomposes on every emission, so no local flag is needed to open or close a
    // dialog.
    val state by manager.state.collectAsState()
    // The context is read here during composition because the click lambda below runs outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // runCatching swallows a failing startActivity, such as an ActivityNotFoundException when no
    // screen handles the settings intent, so the click then does nothing.
    UpdatePrompt(
        state = state,
        onNow = { manager.download() },
        onSkip = { manager.skipVersion() },
        onDismiss = { manager.dismiss() },
        onOpenUnknownSources = {
            runCatching { context.startActivity(ApkInstaller.unknownSourcesIntent(context.packageName)) }
        },
    )
}

/**
 * It takes state and callbacks as plain parameters and holds no reference to UpdateManager.
 */
@Composable
fun UpdatePrompt(
    state: UpdateState,
    onNow: () -> Unit,
    onSkip: () -> Unit,
    onDismiss: () -> Unit,
    onOpenUnknownSources: () -> Unit,
) {
    when (state) {
        is UpdateState.NewVersion -> {
            // Null or blank notes both become null, so the dialog body is then an empty Column
            // rather than whitespace.
            val notes = state.manifest.notes?.takeIf { it.isNotBlank() }
            // A null version is formatted into the title as an empty string.
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = { TextButton(onClick = onNow) { Text(stringResource(R.string.update_now)) } },
                dismissButton = { TextButton(onClick = onSkip) { Text(stringResource(R.string.update_skip)) } },
                title = { Text(stringResource(R.string.update_found, state.manifest.version ?: "")) },
                text = {
                    Column {
                        if (notes != null) {
                            Text(notes, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                },
            )
        }

        // 下载中不可关闭；只展示进度
        is UpdateState.Downloading -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text(stringResource(R.string.update_downloading)) },
            text = {
                Column {
                    LinearProgressIndicator(progress = state.progress, modifier = Modifier.fillMaxWidth())
                    // The progress fraction is scaled and truncated, so a progress of 0.456 shows
                    // as 45%.
                    Text(
                        "${(state.progress * 100).toInt()}%",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = CuiTokens.Space.s2),
                    )
                }
            },
        )

        is UpdateState.NeedsUnknownSources -> AlertDialog(
            onDismissRequest = onDismiss,
            icon = { Icon(Icons.Rounded.Info, contentDescription = null) },
            title = { Text(stringResource(R.string.update_title)) },
            text = { Text(stringResource(R.string.update_install_guide)) },
            confirmButton = {
                TextButton(onClick = onOpenUnknownSources) { Text(stringResource(R.string.update_open_settings)) }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.btn_cancel)) } },
        )

        is UpdateState.Error -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.btn_close)) } },
            title = { Text(stringResource(R.string.update_error)) },
            text = { Text(state.message) },
        )

        else -> Unit
    }
}
