/*
 * Flow collector that turns each NavigateToLogin event into one onConnected call and drops every
 * other event.
 */
package com.talratra.android.feature.servers

import kotlinx.coroutines.flow.FlowCollector

class ServerListCollector(private val onConnected: () -> Unit) : FlowCollector<ServerEvent> {
    override suspend fun emit(value: ServerEvent) {
        if (value is ServerEvent.NavigateToLogin) {
            onConnected()
        }
    }
}
