package com.talratra.android.feature.my

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Usable as a plain () -> Unit callback; the locale write is launched but not awaited before
 * recreate().
 */
class LocaleChangeHandler(
    private val scope: CoroutineScope,
    private val activity: Activity,
    private val viewModel: MyViewModel,
    private val showLangSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { viewModel.setLocale("en") }
        showLangSheet.value = false
        activity.recreate()
    }
}
