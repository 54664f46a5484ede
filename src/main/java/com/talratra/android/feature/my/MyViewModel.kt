/*
 * Exposes the stored theme, locale and server URL as state flows, and runs settings writes, update
 * checks and logout in viewModelScope. The screen reads the three StateFlows. It calls
 * checkForUpdate, watches checkedLatest, then resets it with consumeCheckedLatest. It collects
 * logoutEvent to leave once logout has finished.
 */
package com.talratra.android.feature.my

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratra.android.core.updater.UpdateManager
import com.talratra.android.data.auth.AuthRepository
import com.talratra.android.data.local.ServerConfigStore
import com.talratra.android.data.local.SettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class MyViewModel @Inject constructor(
    private val settingsStore: SettingsStore,
    private val configStore: ServerConfigStore,
    private val authRepository: AuthRepository,
    val updateManager: UpdateManager,
) : ViewModel() {

    /**
     * Eagerly started, so these hold the given defaults until the stores emit, and they keep
     * collecting for the ViewModel's lifetime.
     */
    val themeMode = settingsStore.themeMode.stateIn(viewModelScope, SharingStarted.Eagerly, "system")
    val locale = settingsStore.locale.stateIn(viewModelScope, SharingStarted.Eagerly, "system")
    val serverUrl = configStore.serverUrl.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * No replay or buffer, so an emit with no active collector is dropped; the screen must be
     * collecting when logout finishes.
     */
    private val _logoutEvent = MutableSharedFlow<Unit>()
    val logoutEvent: SharedFlow<Unit> = _logoutEvent

    // Whether the last update check read the manifest and found nothing newer.
    private val _checkedLatest = MutableStateFlow(false)
    val checkedLatest: StateFlow<Boolean> = _checkedLatest

    fun checkForUpdate() {
        viewModelScope.launch {
            val available = updateManager.check()
            // Only a result equal to false sets the flag; true or any other result clears it.
            _checkedLatest.value = available == false
        }
    }

    fun consumeCheckedLatest() { _checkedLatest.value = false }

    fun setThemeMode(mode: String) { viewModelScope.launch { settingsStore.setThemeMode(mode) } }
    /**
     * Suspends instead of launching, so callers can wait for the write before recreating the
     * activity.
     */
    suspend fun setLocale(locale: String) { settingsStore.setLocale(locale) }

    // "Change server": log out and signal the screen to leave.
    fun changeServer() {
        viewModelScope.launch {
            authRepository.logout()
            _logoutEvent.emit(Unit)
        }
    }

    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
            _logoutEvent.emit(Unit)
        }
    }
}
