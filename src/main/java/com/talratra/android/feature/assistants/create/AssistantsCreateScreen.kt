/*
 * Shows the assistant-creation screen as a Scaffold with its own top bar and an empty body.
 */
package com.talratra.android.feature.assistants.create

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable

@Composable
fun AssistantsCreateScreen() {
    // Content insets are limited to the top status bar, and the body ignores the padding it is
    // given.
    Scaffold(
        topBar = { AssistantsCreateTopBar() },
        contentWindowInsets = WindowInsets.statusBars.only(WindowInsetsSides.Top),
    ) { _ ->
        // Placeholder content.
    }
}
