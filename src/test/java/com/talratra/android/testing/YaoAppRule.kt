package com.talratra.android.testing

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.talratra.android.core.testing.TestHelper
import com.talratra.android.core.updater.UpdateRepository
import com.talratra.android.data.local.ServerConfigStore
import com.talratra.android.data.local.settingsDataStore
import com.talratra.android.feature.servers.ServerViewModel
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import stubs.yao.YaoStubServer

/**
 * Starts the app against the stand-in server (stubs/), in-process:
 * the stand-in runs on a free loopback port, the settings `yao.update.manifest` and `yao.cloud.base`
 * point at it, what the app keeps between starts (DataStore settings and session, test input) is
 * cleared, [beforeLaunch] runs (seed the stand-in, change a setting), and then [compose] launches
 * the activity. An [effectContext] with a test dispatcher (e.g. `StandardTestDispatcher()`) makes
 * the screens' coroutines resume on the test thread, as on the main thread in the app, where the
 * default resumes them on the thread that finished the wait (a Toast there has no Looper).
 *
 * ```
 * @get:Rule val app = YaoAppRule(MainActivity::class.java)
 * @Test fun opensTheBoard() { app.logIn(); app.compose.onNodeWithText("…").assertExists() }
 * ```
 */
class YaoAppRule<A : ComponentActivity>(
    activityClass: Class<A>,
    effectContext: CoroutineContext = EmptyCoroutineContext,
    private val beforeLaunch: YaoAppRule<A>.() -> Unit = {},
) : TestRule {
    @OptIn(ExperimentalTestApi::class)
    val compose = createAndroidComposeRule(activityClass, effectContext)

    /** The stand-in; started before the activity, closed after it. */
    lateinit var server: YaoStubServer
        private set

    override fun apply(base: Statement, description: Description): Statement {
        val inner = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                val locale = Locale.getDefault()
                server = YaoStubServer.start(USER, PASSWORD)
                System.setProperty(UpdateRepository.MANIFEST_URL_PROPERTY, server.updateManifestUrl())
                System.setProperty(ServerViewModel.CLOUD_BASE_PROPERTY, server.cloudServersBase())
                try {
                    resetAppState()
                    beforeLaunch()
                    inner.evaluate()
                } finally {
                    System.clearProperty(UpdateRepository.MANIFEST_URL_PROPERTY)
                    System.clearProperty(ServerViewModel.CLOUD_BASE_PROPERTY)
                    Locale.setDefault(locale)
                    server.close()
                }
            }
        }
    }

    /** Connects to the stand-in by URL on the server screen; returns on the login screen. */
    fun connect() = with(compose) {
        await(hasTestTag("server_custom_tab"))
        onNodeWithTag("server_custom_tab").performClick()
        onNodeWithTag("server_custom_input").performTextInput(server.url())
        onNodeWithTag("connect_button").performScrollTo().performClick()
        await(hasTestTag("email_input"))
    }

    /** [connect], then signs in; returns on the main screen. */
    fun logIn() = with(compose) {
        connect()
        onNodeWithTag("email_input").performTextInput(USER)
        onNodeWithTag("password_input").performTextInput(PASSWORD)
        onNodeWithTag("login_button").performScrollTo().performClick()
        await(hasTestTag("login_button"), present = false)
    }

    /** Starts the activity again (a new activity, same process and storage). */
    fun restart() = compose.activityRule.scenario.recreate()

    companion object {
        const val USER = "admin@example.com"
        const val PASSWORD = "secret"
    }
}

/**
 * Clears what outlives a test's Application in the test process: the DataStore files (settings and
 * session), TestHelper's last input, FileProvider's roots (they name the last test's data folder)
 * and the unknown-sources permission.
 */
fun resetAppState() = runBlocking {
    val context = ApplicationProvider.getApplicationContext<Context>()
    context.settingsDataStore.edit { it.clear() }
    ServerConfigStore(context).run { clearTokens(); setServerUrl("") }
    val inputs = TestHelper::class.java.getDeclaredField("_inputs").apply { isAccessible = true }
    (inputs.get(TestHelper) as MutableSharedFlow<*>).resetReplayCache()
    val roots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (roots.get(null) as MutableMap<*, *>).clear()
    shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
}

/** Waits (the clock and the stand-in running) until a node matching [matcher] is shown, or is gone. */
fun ComposeTestRule.await(matcher: SemanticsMatcher, present: Boolean = true, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }
