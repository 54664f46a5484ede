package com.talratra.android.feature.my

import android.app.Activity

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetSystemLocaleAction(
    private val scope: CoroutineScope,
    private val activity: Activity,
    private val viewModel: MyViewModel,
    private val showLangSheet: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The sheet flag is cleared, then setLocale runs on the given scope and the activity is
     * recreated once the value is stored.
     */
    override fun invoke() {
        showLangSheet.value = false
        scope.launch {
            viewModel.setLocale("system")
            // 让 Activity 立即重建以应用新的语言
            activity.recreate()
        }
    }
}
