/*
 * Theme-sheet handler that stores the "dark" theme mode through the view model, then closes the
 * sheet.
 */
package com.talratra.android.feature.my

import androidx.compose.runtime.MutableState

internal class ThemeDarkAction(
    private val viewModel: MyViewModel,
    private val showThemeSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.setThemeMode("dark")
        showThemeSheet.value = false
    }
}
