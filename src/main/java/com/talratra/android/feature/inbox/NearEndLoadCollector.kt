/*
 * Collects boolean signals and calls the view model's loadMore only for true values, ignoring
 * false.
 */
package com.talratra.android.feature.inbox

import kotlinx.coroutines.flow.FlowCollector

private class NearEndLoadCollector<T>(
    private val viewModel: InboxViewModel,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) viewModel.loadMore()
    }

}
