package com.talratra.android.feature.servers

import com.talratra.android.data.servers.CloudServerInfo

/**
 * 连接到服务器的状态，以及云端服务器列表的状态。
 */
data class ServerState(
    val serverUrl: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val isConnected: Boolean = false,
    /** 云端服务器列表的状态。 */
    val cloudServers: List<CloudServerInfo> = emptyList(),
    val cloudLoading: Boolean = false,
    val cloudError: String? = null,
    /** 已选择的云端服务器 URL。 */
    val cloudSelectedUrl: String? = null,
)
