package com.talratra.android.feature.inbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Title bar with category selection and stats for the inbox screen.
 */
private class InboxTitleBarContent(
    private val stateDelegate: State<InboxState>,
    private val viewModel: InboxViewModel,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // State is read during composition, so the bar recomposes when category or stats change.
        // Category picks go straight to the view model.
        InboxTitleBar(
            stateDelegate.value.category,
            stateDelegate.value.stats,
            viewModel::selectCategory,
        )
    }
}
