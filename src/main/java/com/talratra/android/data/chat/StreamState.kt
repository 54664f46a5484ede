/*
 * Tracks a streaming response as idle, streaming or waiting on a request id, or failed.
 */
package com.talratra.android.data.chat

/**
 * 流式响应状态
 */
sealed class StreamState {
    object Idle : StreamState()
    data class Streaming(val requestId: String) : StreamState()
    data class WaitingInput(val requestId: String) : StreamState()
    data class Error(val message: String) : StreamState()
}
