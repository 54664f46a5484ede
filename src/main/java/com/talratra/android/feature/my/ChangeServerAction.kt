package com.talratra.android.feature.my

import androidx.compose.runtime.MutableState

/**
 * "Change server" action — dismisses the server dialog then delegates to [MyViewModel.changeServer].
 */
internal class ChangeServerAction(private val viewModel: MyViewModel, private val showServerDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The dialog is closed before changeServer runs, so it stays hidden even if that call
        // throws.
        showServerDialog.value = false
        viewModel.changeServer()
    }
}
