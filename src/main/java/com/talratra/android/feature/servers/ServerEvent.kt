/*
 * Sealed event hierarchy; ServerListCollector reacts to NavigateToLogin and ignores every other
 * case.
 */
package com.talratra.android.feature.servers

sealed class ServerEvent {
    data object NavigateToLogin : ServerEvent()
}
