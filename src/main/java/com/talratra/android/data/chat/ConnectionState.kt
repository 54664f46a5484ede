/*
 * Lists the five states a chat connection can be in, from idle to disconnected.
 */
package com.talratra.android.data.chat

enum class ConnectionState { IDLE, CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED }
