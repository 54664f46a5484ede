package com.talratra.android.feature.my

import android.app.Activity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Usable as a plain () -> Unit callback for the English option; recreate() waits for the locale
 * write.
 */
class SetEnglishLocaleAction(
    private val scope: CoroutineScope,
    private val activity: Activity,
    private val viewModel: MyViewModel,
    private val showLangSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLangSheet.value = false
        scope.launch {
            viewModel.setLocale("en")
            activity.recreate()
        }
    }
}
