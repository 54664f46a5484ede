package com.talratra.android.feature.my

import androidx.compose.runtime.MutableState

/**
 * Theme row click hook — flips [showThemeSheet] on so the theme sheet is shown.
 */
internal class OpenThemeSheetAction(private val showThemeSheet: MutableState<Boolean>) : () -> Unit {
    /**
     * Only writes true, so calling while the sheet is already open changes nothing.
     */
    override fun invoke() {
        showThemeSheet.value = true
    }
}
