/*
 * Language-sheet handler that hides the sheet at once, then stores the "zh" locale inside a
 * coroutine on the given scope and recreates the activity.
 */
package com.talratra.android.feature.my

import android.app.Activity

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetChineseLocaleAction(
    private val scope: CoroutineScope,
    private val activity: Activity,
    private val viewModel: MyViewModel,
    private val showLangSheet: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Same order as SetSystemLocaleAction, but stores "zh".
     */
    override fun invoke() {
        showLangSheet.value = false
        scope.launch {
            viewModel.setLocale("zh")
            // Runs in the same coroutine after setLocale returns, so the recreate comes after the
            // locale call.
            activity.recreate()
        }
    }
}
