package com.talratra.android.feature.auth

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratra.android.R
import com.talratra.android.core.network.ApiClient
import com.talratra.android.data.auth.AuthRepository
import com.talratra.android.data.auth.CaptchaRequiredException
import com.talratra.android.data.auth.EntryAuthResponse
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Sign-in with user name and password (verify, then login), with a captcha once the server asks
 * for one. Created outside any NavHost, so it lives as long as the Activity; resetForEntry clears
 * it on each visit.
 */
@HiltViewModel
class LoginViewModel @Inject constructor(
    private val apiClient: ApiClient,
    private val authRepository: AuthRepository,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    private val _state = MutableStateFlow(LoginState())
    val state: StateFlow<LoginState> = _state.asStateFlow()

    /** The connected server without its scheme, or null when not connected. */
    private val _serverName = MutableStateFlow(currentServerName())
    val serverName: StateFlow<String?> = _serverName.asStateFlow()

    private val _events = Channel<LoginEvent>(Channel.BUFFERED)
    val events: Flow<LoginEvent> = _events.receiveAsFlow()

    private fun currentServerName(): String? =
        if (apiClient.isConnected) apiClient.serverUrl.substringAfter("://") else null

    fun onUsernameChange(value: String) = _state.update { it.copy(username = value, error = null) }

    fun onPasswordChange(value: String) = _state.update { it.copy(password = value, error = null) }

    fun onCaptchaChange(value: String) = _state.update { it.copy(captchaText = value, error = null) }

    fun login() {
        val s = _state.value
        if (s.isLoading || s.username.isBlank() || s.password.isBlank()) return
        submit { authRepository.login(s.username.trim(), s.password) }
    }

    fun loginWithCaptcha() {
        val s = _state.value
        if (s.isLoading || s.username.isBlank() || s.password.isBlank()) return
        val id = s.captchaId
        val error = when {
            id == null -> R.string.error_captcha_required
            s.captchaText.isBlank() -> R.string.error_empty_captcha_field
            else -> null
        }
        if (error != null) {
            _state.update { it.copy(error = appContext.getString(error)) }
            return
        }
        submit(reloadCaptchaOnFailure = true) {
            authRepository.loginWithCaptcha(s.username.trim(), s.password, id!!, s.captchaText.trim())
        }
    }

    private fun submit(reloadCaptchaOnFailure: Boolean = false, call: suspend () -> Result<EntryAuthResponse>) {
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            runCatching { call().getOrThrow() }
                .onSuccess {
                    _state.update { it.copy(isLoading = false, isSuccess = true) }
                    _events.send(LoginEvent.LoginSuccess)
                }
                .onFailure { e ->
                    if (e is CaptchaRequiredException) {
                        _state.update {
                            it.copy(
                                isLoading = false,
                                showCaptcha = true,
                                captchaImage = e.captchaImageBase64,
                                captchaId = e.captchaId,
                                captchaText = "",
                                error = appContext.getString(R.string.error_captcha_required),
                            )
                        }
                    } else {
                        _state.update {
                            it.copy(isLoading = false, error = e.message ?: appContext.getString(R.string.error_login_failed))
                        }
                        // A captcha is good for one try, so a failed try needs a new one.
                        if (reloadCaptchaOnFailure) loadCaptcha()
                    }
                }
        }
    }

    fun loadCaptcha() {
        viewModelScope.launch {
            runCatching { authRepository.fetchCaptcha() }
                .onSuccess { c ->
                    _state.update {
                        it.copy(showCaptcha = true, captchaImage = c.data, captchaId = c.id, captchaText = "")
                    }
                }
                .onFailure { _state.update { it.copy(error = appContext.getString(R.string.error_captcha_fetch)) } }
        }
    }

    /** Called each time the login screen is entered: clears the last visit and reads the server again. */
    fun resetForEntry() {
        _state.value = LoginState()
        _serverName.value = currentServerName()
    }
}
