/*
 * Row click handler that forwards every invocation to the view model's logout.
 */
package com.talratra.android.feature.my

internal class LogoutAction(private val viewModel: MyViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
