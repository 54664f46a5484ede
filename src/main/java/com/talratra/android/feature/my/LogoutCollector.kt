package com.talratra.android.feature.my

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for logout events: every emission invokes [onLogout].
 */
internal class LogoutCollector(private val onLogout: () -> Unit) : FlowCollector<Unit> {
    /**
     * The Unit payload is ignored; every emission, duplicates included, calls onLogout once.
     */
    override suspend fun emit(value: Unit) {
        onLogout()
    }
}
