/*
 * Persists the server address and auth tokens in one Preferences DataStore and exposes reads as
 * Flows that re-emit on every change. Writes are suspend edits. Every Flow here maps the same data
 * stream, so a write through any setter reaches all collectors.
 */
package com.talratra.android.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore per process for this file name, which DataStore requires for a
 * given file.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "yao_server_config")

/**
 * Stores server configuration and auth tokens via DataStore Preferences.
 */
@Singleton
class ServerConfigStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    companion object {
        private val KEY_SERVER_URL = stringPreferencesKey("server_url")
        private val KEY_OPENAPI_BASE = stringPreferencesKey("openapi_base")
        private val KEY_ACCESS_TOKEN = stringPreferencesKey("access_token")
        private val KEY_REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        private val KEY_SESSION_ID = stringPreferencesKey("session_id")
        private const val DEFAULT_OPENAPI = "/v1"
    }

    // ── Server URL ──

    val serverUrl: Flow<String> = context.dataStore.data.map { it[KEY_SERVER_URL] ?: "" }

    suspend fun setServerUrl(url: String) {
        context.dataStore.edit { it[KEY_SERVER_URL] = url }
    }

    suspend fun setOpenApiBase(base: String?) {
        // A null base stores DEFAULT_OPENAPI, so setOpenApiBase(null) writes "/v1".
        context.dataStore.edit { it[KEY_OPENAPI_BASE] = base ?: DEFAULT_OPENAPI }
    }

    fun getBaseUrl(): String {
        return ""
    }

    // ── Auth Tokens ──

    val accessToken: Flow<String> = context.dataStore.data.map { it[KEY_ACCESS_TOKEN] ?: "" }
    val refreshToken: Flow<String> = context.dataStore.data.map { it[KEY_REFRESH_TOKEN] ?: "" }
    // This is true only when an access token exists and holds non-whitespace text; a stored "  "
    // gives false.
    val isLoggedIn: Flow<Boolean> = context.dataStore.data.map { !it[KEY_ACCESS_TOKEN].isNullOrBlank() }

    // A null refresh token or session id leaves the stored value untouched rather than erasing it,
    // so a call with only an access token keeps the earlier refresh token.
    suspend fun saveTokens(accessToken: String, refreshToken: String?, sessionId: String?) {
        context.dataStore.edit {
            it[KEY_ACCESS_TOKEN] = accessToken
            if (refreshToken != null) it[KEY_REFRESH_TOKEN] = refreshToken
            if (sessionId != null) it[KEY_SESSION_ID] = sessionId
        }
    }

    suspend fun clearTokens() {
        // All three removals happen in one transaction, so collectors never see the access token
        // gone while the refresh token remains.
        context.dataStore.edit {
            it.remove(KEY_ACCESS_TOKEN)
            it.remove(KEY_REFRESH_TOKEN)
            it.remove(KEY_SESSION_ID)
        }
    }
}
