/*
 * Covers login through MainActivity: the server's error messages and the captcha that follows,
 * restoring a saved session, a refused refresh, a saved server that has gone, and returning to
 * server selection. YaoAppRule supplies the compose rule, the stub server, connect, logIn and
 * restart. The main screen is recognised by its "Board" text. Session tests log in, read the
 * stored access token through a ServerConfigStore on the activity, restart the app and compare
 * tokens to tell a refreshed session from a kept one.
 */
package com.talratra.android.feature.auth

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.talratra.android.MainActivity
import com.talratra.android.data.local.ServerConfigStore
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.YaoAppRule.Companion.PASSWORD
import com.talratra.android.testing.YaoAppRule.Companion.USER
import com.talratra.android.testing.await
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val app = YaoAppRule(MainActivity::class.java)
    private val compose get() = app.compose
    /**
     * The main screen is the one showing "Board"; reaching it means the login screen was passed.
     */
    private val mainScreen = hasText("Board")

    private fun toLogin() {
        app.connect()
        // The login screen names the connected server without its scheme, so seeing this text
        // means connect has finished.
        compose.await(hasText("Connected to · " + app.server.url().substringAfter("://")))
    }

    @Test
    fun aWrongPasswordShowsTheServersErrorAndTheCaptchaItThenAsksForLetsTheUserIn() {
        val logged = CopyOnWriteArrayList<String>()
        // Captures every message the OkHttpClient logger publishes during the test, so the end can
        // check that none holds the password.
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        })
        toLogin()
        compose.onNodeWithTag("email_input").performTextInput(USER)
        compose.onNodeWithTag("password_input").performTextInput("wrong")
        compose.onNodeWithTag("login_button").performScrollTo().performClick()
        // The server's own message for a wrong password is shown, matched as a substring.
        compose.await(hasText("wrong user name or password", substring = true))
        compose.onNodeWithTag("password_input").performTextReplacement(PASSWORD)
        compose.onNodeWithTag("login_button").performScrollTo().performClick()
        // After a failed try the server asks for a captcha even with the right password, so its
        // field appears.
        compose.await(hasTestTag("captcha_input"))
        // The captcha id is read from the activity's LoginViewModel, because the stub gives
        // answers by id.
        val captchaId = ViewModelProvider(compose.activity)[LoginViewModel::class.java].state.value.captchaId
        compose.onNodeWithTag("captcha_input").performTextInput(app.server.captchaAnswer(captchaId))
        compose.onNodeWithTag("login_button").performScrollTo().performClick()
        compose.await(mainScreen)
        // The client's request log leaves out bodies, where the password goes.
        assertTrue(logged.none { PASSWORD in it })
    }

    @Test
    fun aSavedSessionIsRefreshedAndOpensTheMainScreenWithoutTheLogin() {
        app.logIn()
        val store = ServerConfigStore(compose.activity)
        val token = runBlocking { store.accessToken.first() }
        // restart relaunches the app, which should use the saved tokens and skip the login screen.
        app.restart()
        compose.await(mainScreen)
        compose.onNodeWithTag("login_button").assertDoesNotExist()
        // A different stored token shows that the refresh ran and saved new tokens.
        assertNotEquals(token, runBlocking { store.accessToken.first() })
    }

    @Test
    fun aRefusedRefreshStillOpensTheMainScreenWithTheStoredToken() {
        app.logIn()
        val store = ServerConfigStore(compose.activity)
        val token = runBlocking { store.accessToken.first() }
        // Stores the same access token with "refused" beside it, so the refresh at restart is
        // turned down.
        runBlocking { store.saveTokens(token, "refused", null) }
        app.restart()
        compose.await(mainScreen)
        // The stored token is unchanged: the refused refresh neither replaced nor cleared it, and
        // the main screen still opened.
        assertEquals(token, runBlocking { store.accessToken.first() })
    }

    @Test
    fun aSavedSessionWhoseServerIsGoneLeadsToTheServerScreen() {
        app.logIn()
        // Closing the stub server makes the saved server unreachable when the app restarts.
        app.server.close()
        app.restart()
        // The connect button marks the server selection screen.
        compose.await(hasTestTag("connect_button"))
    }

    @Test
    fun fromTheLoginScreenTheUserGoesBackToServerSelection() {
        toLogin()
        compose.onNodeWithText("Change server").performClick()
        compose.await(hasTestTag("connect_button"))
    }
}
