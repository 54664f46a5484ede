package com.talratra.android.feature.my

import androidx.compose.runtime.MutableState

/**
 * Language row click hook — flips [showLangSheet] on so the language sheet is shown.
 */
internal class OpenLangSheetAction(private val showLangSheet: MutableState<Boolean>) : () -> Unit {
    /**
     * Only writes true, so calling while the sheet is already open changes nothing.
     */
    override fun invoke() {
        showLangSheet.value = true
    }
}
