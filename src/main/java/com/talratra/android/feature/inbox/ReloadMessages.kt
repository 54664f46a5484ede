/*
 * A no-argument action that calls the view model's loadMessages with true.
 */
package com.talratra.android.feature.inbox

internal class ReloadMessages(
    private val viewModel: InboxViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.loadMessages(true)
    }
}
