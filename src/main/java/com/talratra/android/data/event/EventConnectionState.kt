/*
 * Sealed set of connection states: three singleton cases, or an Error carrying a message string.
 */
package com.talratra.android.data.event

/**
 * 连接状态
 */
sealed class EventConnectionState {
    object Disconnected : EventConnectionState()
    object Connecting : EventConnectionState()
    object Connected : EventConnectionState()
    data class Error(val message: String) : EventConnectionState()
}
