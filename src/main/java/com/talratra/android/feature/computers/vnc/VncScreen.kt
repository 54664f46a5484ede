/*
 * Shows a placeholder desktop page for one sandbox. It is a scaffold with a titled top bar, and
 * the sandbox id sits centred beneath it in a muted text colour.
 */
package com.talratra.android.feature.computers.vnc

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.talratra.android.R
import com.talratra.android.core.ui.components.CuiTopAppBar

/**
 * 桌面（VNC）子页面骨架：目前只显示沙箱 id。
 */
@Composable
fun VncScreen(sandboxId: String) {
    // Content insets cover only the top status bar, so the body padding adds the top bar and
    // status bar height but nothing for the bottom or the sides.
    Scaffold(
        topBar = { CuiTopAppBar(stringResource(R.string.title_vnc)) },
        contentWindowInsets = WindowInsets.statusBars.only(WindowInsetsSides.Top),
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            // The "VNC:" prefix is a literal in code, unlike the title, which comes from a string
            // resource.
            Text("VNC: $sandboxId", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
