/*
 * Shares field/text pairs with collectors. With replay 1, a late collector gets the newest pair,
 * and tryEmit never suspends the sender.
 */
package com.talratra.android.core.testing

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object TestHelper {
    private val _inputs = MutableSharedFlow<Pair<String, String>>(replay = 1, extraBufferCapacity = 8)
    val inputs: SharedFlow<Pair<String, String>> = _inputs

    fun sendInput(field: String, text: String) {
        _inputs.tryEmit(field to text)
    }
}
