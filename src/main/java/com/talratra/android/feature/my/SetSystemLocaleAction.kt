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
     * setLocale is launched on the given scope. The sheet flag is cleared, then the activity is
     * recreated.
     */
    override fun invoke() {
        scope.launch { viewModel.setLocale("system") }
        showLangSheet.value = false
        // 让 Activity 立即重建以应用新的语言
        activity.recreate()
    }
}
