package com.talratra.android.feature.workspace.browser

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.data.workspace.DirEntry
import com.talratra.android.feature.workspace.preview.WorkspaceFileContent
import com.talratra.android.feature.workspace.preview.rememberWorkspaceDownload

/**
 * The browser's body: an open preview covers everything; otherwise a spinner, an error with retry,
 * the workspace list (nothing selected) or the selected workspace's breadcrumb and entries.
 */
@Composable
fun WorkspaceBrowserContent(viewModel: WorkspaceBrowserViewModel) {
    val state by viewModel.state.collectAsState()
    // Same inference as the other screens: dark while the theme's surface is CuiDark.bgMenu.
    val isDark = MaterialTheme.colorScheme.surface == CuiDark.bgMenu
    val textSecondary = CuiTokens.Color.textSecondary(isDark)
    val preview = state.preview
    val workspace = state.selectedWorkspace
    when {
        preview != null -> WorkspaceFileContent(
            state = state.previewState,
            onRetry = viewModel::retryPreview,
            fileName = preview.name,
            onDownload = rememberWorkspaceDownload(viewModel::downloadPreview, preview.name),
        )

        state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }

        state.error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(state.error.orEmpty(), color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(CuiTokens.Space.s2))
                TextButton(onClick = viewModel::refresh) { Text(stringResource(R.string.btn_retry)) }
            }
        }

        workspace == null -> if (state.workspaces.isEmpty()) {
            CenteredNote(stringResource(R.string.empty_workspace))
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(CuiTokens.Space.s4),
                verticalArrangement = Arrangement.spacedBy(CuiTokens.Space.s2),
            ) {
                items(state.workspaces, key = { it.id }) { ws ->
                    WorkspaceCard(ws, isDark, onClick = { viewModel.openWorkspace(ws) })
                }
            }
        }

        else -> Column(Modifier.fillMaxSize()) {
            WorkspaceBreadcrumb(
                workspaceName = workspace.name.ifBlank { workspace.id },
                path = state.path,
                onHome = viewModel::goToWorkspaceList,
                onDir = viewModel::goToDir,
            )
            if (state.entries.isEmpty()) {
                CenteredNote(stringResource(R.string.workspace_empty_dir))
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(state.entries, key = { it.name }) { entry ->
                        DirEntryRow(
                            entry = entry,
                            tint = textSecondary,
                            onClick = {
                                if (entry.isDir) viewModel.openDir(entry.name) else viewModel.openFile(entry)
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Home, then the workspace (its root), then one crumb per directory of [path]; each jumps there.
 */
@Composable
private fun WorkspaceBreadcrumb(
    workspaceName: String,
    path: String,
    onHome: () -> Unit,
    onDir: (String) -> Unit,
) {
    val segments = path.split('/').filter { it.isNotEmpty() }
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = CuiTokens.Space.s4, vertical = CuiTokens.Space.s2)
            .testTag("ws_breadcrumb"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Crumb(stringResource(R.string.breadcrumb_home), onHome)
        Text("/", style = MaterialTheme.typography.bodyMedium)
        Crumb(workspaceName) { onDir("") }
        segments.forEachIndexed { i, name ->
            Text("/", style = MaterialTheme.typography.bodyMedium)
            Crumb(name) { onDir(segments.take(i + 1).joinToString("/")) }
        }
    }
}

@Composable
private fun Crumb(label: String, onClick: () -> Unit) {
    Text(
        text = label,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 1,
        modifier = Modifier.clickable(onClick = onClick).padding(CuiTokens.Space.s1),
    )
}

@Composable
private fun DirEntryRow(
    entry: DirEntry,
    tint: Color,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = CuiTokens.Space.s4, vertical = CuiTokens.Space.s3)
            .testTag("ws_entry"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (entry.isDir) Icons.Outlined.Folder else Icons.Outlined.InsertDriveFile,
            contentDescription = null,
            modifier = Modifier.size(CuiTokens.Icon.md),
            tint = tint,
        )
        Spacer(Modifier.width(CuiTokens.Space.s3))
        Text(
            text = entry.name,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun CenteredNote(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
