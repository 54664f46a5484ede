/*
 * Effect cleanup that removes the keep-screen-on flag from the window when disposed. A null window
 * makes it do nothing.
 */
package com.talratra.android.feature.chat

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class WindowFlagClearer(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
