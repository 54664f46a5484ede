package com.talratra.android.feature.my

import androidx.compose.runtime.MutableState

/**
 * `onDismissRequest` hook for the server-info dialog — flips [showServerDialog] back to false.
 */
internal class DismissServerDialogAction(private val showServerDialog: MutableState<Boolean>) : () -> Unit {
    /**
     * Only ever writes false, so repeated dismiss requests are harmless.
     */
    override fun invoke() {
        showServerDialog.value = false
    }
}
