/*
 * Hosts the app's whole Compose UI. It applies the saved locale synchronously, then switches
 * between splash, server list, login and main screens kept in one string state. On first
 * composition it reads the stored server URL and token, connects, and restores the session. It
 * lands on "main" only when both steps succeed; otherwise it goes to "servers". Each change of
 * screen drives side effects: entering main runs an update check and opens the global event
 * WebSocket, and returning to servers closes it.
 */
package com.talratra.android

import android.app.ActivityManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.talratra.android.core.locale.LocaleManager
import com.talratra.android.core.network.ApiClient
import com.talratra.android.core.theme.CuiTheme
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.ui.rememberWindowSizeClass
import com.talratra.android.core.updater.UpdateManager
import com.talratra.android.data.auth.AuthRepository
import com.talratra.android.data.event.GlobalEventWebSocket
import com.talratra.android.data.local.ServerConfigStore
import com.talratra.android.data.local.SettingsStore
import com.talratra.android.feature.auth.LoginScreen
import com.talratra.android.feature.servers.ServerListScreen
import com.talratra.android.feature.update.UpdatePromptHost
import com.talratra.android.navigation.MainScreen
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * The lateinit fields below are read only after super.onCreate, by which point Hilt has set them.
 * Reading one earlier would throw UninitializedPropertyAccessException.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var apiClient: ApiClient
    @Inject lateinit var configStore: ServerConfigStore
    @Inject lateinit var authRepository: AuthRepository
    @Inject lateinit var settingsStore: SettingsStore
    @Inject lateinit var updateManager: UpdateManager
    @Inject lateinit var eventWS: GlobalEventWebSocket
    @Inject lateinit var localeManager: LocaleManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Apply persisted locale before inflating any UI.
        val localePref = runBlocking { settingsStore.locale.first() }
        localeManager.applyLocale(this, localePref)
        Log.e("YAO", "=== MainActivity.onCreate START ===")

        // Recents (最近任务) icon and label.
        val icon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        // Sets the label and launcher bitmap shown for this task in the recents list.
        setTaskDescription(ActivityManager.TaskDescription("Yao Agents", icon))

        enableEdgeToEdge()
        setContent {
            val systemDark = isSystemInDarkTheme()
            // Until the store emits, the initial "system" is used, so the first frame follows the
            // system theme. Any stored value other than "light" or "dark" also falls back to the
            // system setting.
            val themePref by settingsStore.themeMode.collectAsState(initial = "system")
            val isDark = when (themePref) {
                "light" -> false
                "dark" -> true
                else -> systemDark
            }
            val windowSizeClass = rememberWindowSizeClass()

            // Screen state — "splash" while checking session, "servers", "login", "main"
            val screen = remember { mutableStateOf("splash") }
            Log.w("YAO", "=== Activity: recompose, screen=${screen.value} ===")

            // Check for saved session on first launch
            LaunchedEffect(Unit) {
                // Each flow is read once. A blank URL or blank token skips the network entirely
                // and the screen becomes "servers".
                val savedUrl = configStore.serverUrl.first()
                val savedToken = configStore.accessToken.first()
                Log.d("YAO", "=== Session check: url='$savedUrl', hasToken=${savedToken.isNotBlank()} ===")
                var restored = false
                if (savedUrl.isNotBlank() && savedToken.isNotBlank()) {
                    // connect returns a Result. On failure the error is logged and the flow falls
                    // through to "servers". If connect succeeds but restoreSession returns false,
                    // restored also stays false, so the result is still "servers".
                    val result = apiClient.connect(savedUrl)
                    if (result.isSuccess) {
                        if (authRepository.restoreSession()) {
                            Log.d("YAO", "=== Session restored, skipping to main ===")
                            screen.value = "main"
                            restored = true
                        }
                    } else {
                        result.exceptionOrNull()?.let { Log.e("YAO", "=== Session restore: connect failed: ${it.message} ===") }
                    }
                }
                // The flag guarantees exactly one destination: "main" after a full restore,
                // "servers" in every other case.
                if (!restored) {
                    screen.value = "servers"
                }
            }

            // Auto-check for updates + open global event WebSocket when main screen
            LaunchedEffect(screen.value) {
                // The effect is keyed on screen.value, so it restarts on every screen change and
                // cancels the previous run. "splash" and "login" match neither branch, so the
                // socket is left as it was.
                if (screen.value == "main") {
                    updateManager.check()
                    // The socket opens only when the client reports a connection, and it uses the
                    // client's current serverUrl rather than the stored one.
                    if (apiClient.isConnected) eventWS.connect(apiClient.serverUrl)
                } else if (screen.value == "servers") {
                    // Clean disconnect when returning to server selection
                    eventWS.disconnect()
                }
            }

            CuiTheme(darkTheme = isDark) {
                // Global update prompt host, shown above all screens
                UpdatePromptHost(updateManager)

                // Crossfade between screens for smooth transitions
                Crossfade(targetState = screen.value) { current ->
                    when (current) {
                        "splash" -> Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The splash shows only the logo, sized by the avatar token, until the
                            // session check replaces it.
                            Image(
                                painter = painterResource(R.drawable.ic_login_logo),
                                contentDescription = "Yao",
                                modifier = Modifier.size(CuiTokens.Size.profileAvatar),
                            )
                        }
                        "servers" -> ServerListScreen(
                            onConnected = {
                                Log.w("YAO", "=== Activity: onConnected callback, switching to login ===")
                                screen.value = "login"
                                Log.w("YAO", "=== Activity: after screen=login, screen=${screen.value} ===")
                            },
                        )
                        "login" -> {
                            Log.w("YAO", "=== Activity: rendering LoginScreen ===")
                            // onChangeServer sets "servers", which through the keyed effect above
                            // also disconnects the event socket.
                            LoginScreen(
                                onLoginSuccess = {
                                    Log.w("YAO", "=== Activity: onLoginSuccess, switching to main ===")
                                    screen.value = "main"
                                },
                                onChangeServer = { screen.value = "servers" },
                            )
                        }
                        "main" -> MainScreen(
                            windowSizeClass = windowSizeClass,
                            onSwitchServer = { screen.value = "servers" },
                        )
                    }
                }
            }
        }
    }
}
