/*
 * Drives the server-selection screen. It keeps one ServerState in a StateFlow, and every handler
 * replaces it with a copy. It loads a cloud server list that matches the current locale and
 * connects to the chosen URL. A successful connect saves the URL and open API base, drops the
 * stored tokens, and sends a one-shot NavigateToLogin event through a buffered channel. The cloud
 * list loads once at construction and again on each later locale change.
 */
package com.talratra.android.feature.servers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratra.android.core.network.ApiClient
import com.talratra.android.data.local.ServerConfigStore
import com.talratra.android.data.local.SettingsStore
import com.talratra.android.data.servers.CloudServerInfo
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow

@HiltViewModel
class ServerViewModel @Inject constructor(
    private val apiClient: ApiClient,
    private val configStore: ServerConfigStore,
    private val settingsStore: SettingsStore,
) : ViewModel() {

    private val _state = MutableStateFlow(ServerState())
    val state: StateFlow<ServerState> = _state.asStateFlow()

    /**
     * The buffer holds events sent while no collector is attached instead of losing them, and
     * receiveAsFlow hands each event to a single collector.
     */
    private val _events = Channel<ServerEvent>(Channel.BUFFERED)
    val events: Flow<ServerEvent> = _events.receiveAsFlow()

    val themeMode: Flow<String> = settingsStore.themeMode
    val locale: Flow<String> = settingsStore.locale

    init {
        // Test-injected server URL: apply it and connect right away
        viewModelScope.launch {
            // Only inputs tagged "server_url" act here: the URL is replaced, any error is cleared
            // and a connect starts at once. Other tags are ignored.
            com.talratra.android.core.testing.TestHelper.inputs.collect { (tag, value) ->
                if (tag == "server_url") {
                    _state.value = _state.value.copy(serverUrl = value, error = null)
                    connect()
                }
            }
        }
        loadCloudServers()
        // Reload cloud servers when language changes (skip initial emit)
        viewModelScope.launch {
            // drop(1) skips the first locale value, which the direct loadCloudServers call above
            // already covers, so only actual language switches reload the list.
            settingsStore.locale
                .distinctUntilChanged()
                .drop(1)
                .collect { loadCloudServers() }
        }
    }

    /**
     * This is launched in viewModelScope so callers need not suspend, while setLocale below is
     * suspend and lets the caller wait for the write.
     */
    fun setThemeMode(mode: String) {
        viewModelScope.launch {
            settingsStore.setThemeMode(mode)
        }
    }

    suspend fun setLocale(locale: String) {
        settingsStore.setLocale(locale)
    }

    fun onServerUrlChange(value: String) {
        _state.value = _state.value.copy(serverUrl = value, error = null)
    }

    /**
     * Setting cloudSelectedUrl as well means a later reload keeps this choice instead of picking
     * the first server.
     */
    fun onCloudServerSelect(server: CloudServerInfo) {
        _state.value = _state.value.copy(
            serverUrl = server.url,
            cloudSelectedUrl = server.url,
            error = null
        )
    }

    fun loadCloudServers() {
        // A call made while a load is running returns without starting another.
        if (_state.value.cloudLoading) return
        viewModelScope.launch {
            _state.value = _state.value.copy(cloudLoading = true, cloudError = null)
            // If resolving the locale throws, "en-US" is used. For example, a resolved "zh-TW"
            // gives uiLocale "zh-cn" and the cn base, while "fr-FR" gives "en-US" and the default
            // base.
            val locale = runCatching {
                settingsStore.resolveLocale(settingsStore.locale.first())
            }.getOrDefault("en-US")

            val uiLocale = if (locale.startsWith("zh", ignoreCase = true)) "zh-cn" else "en-US"
            // When the system property is set, it replaces the base for both languages.
            val baseUrl = System.getProperty(CLOUD_BASE_PROPERTY) ?: if (locale.startsWith("zh", ignoreCase = true)) {
                "https://cloud-cn.example"
            } else {
                "https://cloud.example"
            }
            android.util.Log.d("YAO", "=== loadCloudServers: base=$baseUrl locale=$uiLocale ===")

            val result = runCatching {
                withContext(Dispatchers.IO) {
                    apiClient.fetchCloudServers(baseUrl, uiLocale)
                }
            }
            result.onSuccess { servers ->
                android.util.Log.d("YAO", "=== loadCloudServers: ${servers.size} servers ===")
                // An existing selection survives a reload. Otherwise the first server is picked,
                // and an empty list leaves nothing selected.
                val selectedUrl = _state.value.cloudSelectedUrl
                    ?: servers.firstOrNull()?.url
                // A blank URL field takes the first server's URL, or stays empty when the list is
                // empty. A URL the user typed is kept.
                val currentUrl = _state.value.serverUrl.ifBlank {
                    servers.firstOrNull()?.url.orEmpty()
                }
                _state.value = _state.value.copy(
                    cloudLoading = false,
                    cloudServers = servers,
                    cloudError = null,
                    cloudSelectedUrl = selectedUrl,
                    serverUrl = currentUrl
                )
            }
            // On failure the earlier cloudServers list and selection stay, and only the loading
            // flag and error change.
            result.onFailure {
                android.util.Log.e("YAO", "=== loadCloudServers FAILED: ${it.message} ===")
                _state.value = _state.value.copy(
                    cloudLoading = false,
                    cloudError = it.message
                )
            }
        }
    }

    fun connect() {
        // A blank URL after trimming returns with no state change and no event.
        val url = _state.value.serverUrl.trim()
        if (url.isBlank()) return

        android.util.Log.d("YAO", "=== SERVER: connecting to $url ===")
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            // apiClient.connect reports failure through its Result, so success is tested with
            // isSuccess.
            val result = withContext(Dispatchers.IO) {
                apiClient.connect(url)
            }

            if (result.isSuccess) {
                android.util.Log.d("YAO", "=== SERVER: connected OK, baseUrl=${apiClient.baseUrl} ===")
                _state.value = _state.value.copy(isLoading = false, isConnected = true)
                // Persist server URL
                viewModelScope.launch {
                    // Saving runs in its own coroutine so navigation does not wait on storage, and
                    // the open API base is written after the server URL.
                    configStore.setServerUrl(url)
                    // Store open API base URL
                    configStore.setOpenApiBase(apiClient.openApiBase)
                }
                // Clear old login info on new connection
                apiClient.accessToken = null
                // The in-memory token is cleared at once, before navigation. Clearing the stored
                // tokens is launched separately, so its order against the saves above is not
                // fixed.
                viewModelScope.launch { configStore.clearTokens() }
                android.util.Log.d("YAO", "=== SERVER: sending NavigateToLogin event ===")
                // Sent after the state shows isConnected, and it suspends only if the channel
                // buffer is full.
                _events.send(ServerEvent.NavigateToLogin)
                android.util.Log.d("YAO", "=== SERVER: NavigateToLogin event sent ===")
            } else {
                val error = result.exceptionOrNull()
                android.util.Log.e("YAO", "=== SERVER: connect FAILED: ${error?.message} ===")
                // When the exception carries no message, a fixed fallback text is shown.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = error?.message ?: "连接失败"
                )
            }
        }
    }

    companion object {
        /** System property that points the cloud server list at another base (both languages). */
        const val CLOUD_BASE_PROPERTY = "yao.cloud.base"
    }
}
