package com.talratra.android.feature.my

import androidx.compose.runtime.MutableState

/**
 * Server-info row click hook: flips [showServerDialog] on so the server dialog is shown.
 */
internal class OpenServerDialogAction(private val showServerDialog: MutableState<Boolean>) : () -> Unit {
    /**
     * Only writes true, so calling while the dialog is already open changes nothing.
     */
    override fun invoke() {
        showServerDialog.value = true
    }
}
