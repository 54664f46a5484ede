/*
 * Shows one workspace file inside a scaffold. The view model's state flow drives the content, a
 * launched effect starts loading, and both retry and download call back into the same view model
 * with this screen's workspace id and path.
 */
package com.talratra.android.feature.workspace.preview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import com.talratra.android.R
import com.talratra.android.core.theme.chatboxColors
import com.talratra.android.core.ui.components.CuiTopAppBar

/**
 * Preview a single workspace file and render its content. The title is the last path
 * segment, falling back to a generic label when that segment is blank.
 */
@Composable
fun WorkspaceFilePreviewScreen(
    workspaceId: String,
    path: String,
    onBack: () -> Unit,
    viewModel: WorkspaceFilePreviewViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    // For "docs/readme.md" this gives "readme.md", a path without a slash is used whole, and a
    // path ending in a slash gives an empty name, which triggers the title fallback.
    val fileName = path.substringAfterLast('/')

    // Keyed on both arguments, so loading runs on entering composition and again only when either
    // one changes, not on every recomposition.
    LaunchedEffect(workspaceId, path) { viewModel.load(workspaceId, path) }

    val bg = chatboxColors().bgContent
    // The scaffold pads its content for the top status bar only, and bottom system bars are not
    // added to that padding.
    val statusBarInsets = WindowInsets.statusBars.only(WindowInsetsSides.Top)
    Scaffold(
        topBar = {
            CuiTopAppBar(
                title = fileName.ifBlank { stringResource(R.string.title_workspace_detail) },
                onBack = onBack,
            )
        },
        containerColor = bg,
        contentWindowInsets = statusBarInsets,
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // A lambda is passed rather than bytes, so the view model's download call is left to
            // the returned handler.
            val download = rememberWorkspaceDownload(
                fetchBytes = { viewModel.download(workspaceId, path) },
                fileName = fileName,
            )
            // Retry repeats the same load call the effect makes.
            WorkspaceFileContent(
                state = state,
                onRetry = { viewModel.load(workspaceId, path) },
                fileName = fileName,
                onDownload = download,
            )
        }
    }
}
