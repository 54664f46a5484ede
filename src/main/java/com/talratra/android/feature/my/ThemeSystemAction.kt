/*
 * Theme-sheet handler that stores the "system" theme mode through the view model, then closes the
 * sheet.
 */
package com.talratra.android.feature.my

import androidx.compose.runtime.MutableState

internal class ThemeSystemAction(
    private val viewModel: MyViewModel,
    private val showThemeSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.setThemeMode("system")
        showThemeSheet.value = false
    }
}
