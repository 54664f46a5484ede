/*
 * Row click handler that forwards every invocation to the view model's update check.
 */
package com.talratra.android.feature.my

internal class CheckForUpdateAction(private val viewModel: MyViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.checkForUpdate()
    }
}
