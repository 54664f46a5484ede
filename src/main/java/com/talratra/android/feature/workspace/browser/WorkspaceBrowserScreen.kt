/*
 * Shows a workspace browser with three levels (root list, selected workspace, file preview), all
 * held in the view model's state. The top bar title and back action are derived from that state.
 * System back follows the same priority. The body is handed to WorkspaceBrowserContent with the
 * same view model.
 */
package com.talratra.android.feature.workspace.browser

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel

import com.talratra.android.R
import com.talratra.android.core.theme.chatboxColors

@Composable
fun WorkspaceBrowserScreen(
    initialWorkspaceId: String? = null,
    onExit: () -> Unit = {},
    viewModel: WorkspaceBrowserViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()

    // Keyed on initialWorkspaceId, so the workspace opens once per distinct id rather than on
    // every recomposition; a null id leaves the current state untouched.
    LaunchedEffect(initialWorkspaceId) {
        if (initialWorkspaceId != null) viewModel.openWorkspaceById(initialWorkspaceId)
    }

    val topTitle = state.preview?.name ?: stringResource(R.string.title_workspace)
    // Preview is tested before selection, so with both set the first back only closes the preview;
    // at the root the back action is null.
    val topBack: (() -> Unit)? =
        when {
            state.preview != null -> { { viewModel.closePreview() } }
            state.selectedWorkspace != null -> { { viewModel.goUp() } }
            else -> null
        }

    // 系统返回：
    //  · 看文件/md 预览 → 收起
    //  · 已选工作区 → 返回根列表
    //  · 根列表 → 退出本页
    BackHandler {
        when {
            state.preview != null -> viewModel.closePreview()
            state.selectedWorkspace != null -> viewModel.goUp()
            else -> onExit()
        }
    }

    val c = chatboxColors()
    // Only the top status bar inset goes to the scaffold, so the inner padding leaves bottom
    // insets to the content.
    Scaffold(
        topBar = {
            com.talratra.android.core.ui.components.CuiTopAppBar(
                title = topTitle,
                onBack = topBack,
            )
        },
        containerColor = c.bgContent,
        contentWindowInsets = androidx.compose.foundation.layout.WindowInsets.statusBars
            .only(androidx.compose.foundation.layout.WindowInsetsSides.Top),
    ) { inner ->
        Box(modifier = Modifier.fillMaxSize().padding(inner)) {
            WorkspaceBrowserContent(viewModel)
        }
    }
}
