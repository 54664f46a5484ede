/*
 * Drives the app's first screen through the compose rule: the splash, connecting by a typed URL or
 * by a cloud list entry, the language and theme switches and whether they survive a recreate, the
 * sign-up link, and a test-input broadcast. Each test starts from cleared settings with the stub
 * server running, and each successful connect ends by waiting for the login screen's "Connected
 * to" line.
 */
package com.talratra.android.feature.servers

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.talratra.android.MainActivity
import com.talratra.android.core.testing.TestInputReceiver
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerScreenTest {
    /**
     * Adds a cloud entry that points back at the stub server, so choosing it can really connect;
     * its region and URL show as the entry's second line.
     */
    @get:Rule val app = YaoAppRule(MainActivity::class.java) { server.addCloudServer("Second site", server.url() + "/", "eu") }
    private val compose get() = app.compose
    private val loginScreen get() = hasText("Connected to · " + app.server.url().substringAfter("://"))

    @Test
    fun firstStartShowsTheSplashThenTheServerScreen() {
        // With the clock held, exactly one frame is drawn, which catches the splash before its
        // timing can move on.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithContentDescription("Yao").assertExists()
        // Once the clock runs again, the splash can finish, so the heading appears and the
        // splash's description goes away.
        compose.mainClock.autoAdvance = true
        compose.await(hasText("Connect to your server"))
        compose.await(hasContentDescription("Yao"), present = false)
    }

    @Test
    fun connectsByUrlButNotWithABlankOneAndAnUnreachableOneMarksTheField() {
        compose.await(hasTestTag("server_custom_tab"))
        compose.onNodeWithTag("server_custom_tab").performClick()
        // Whitespace-only input must keep the connect button disabled.
        compose.onNodeWithTag("server_custom_input").performTextInput("  ")
        compose.onNodeWithTag("connect_button").assertIsNotEnabled()
        // Binds a free port and closes it at once, so the URL names a local port with nothing
        // listening on it.
        val unreachable = ServerSocket(0).use { "http://localhost:${it.localPort}" }
        compose.onNodeWithTag("server_custom_input").performTextReplacement(unreachable)
        // This connect attempt fails, so the screen stays where it is and marks the input instead
        // of moving on.
        compose.onNodeWithTag("connect_button").performScrollTo().performClick()
        // The field's error state (its label's colour) is the only cue.
        compose.await(hasTestTag("server_custom_input") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        // The same field, given the stub's real URL, now connects and reaches the login screen.
        compose.onNodeWithTag("server_custom_input").performTextReplacement(app.server.url())
        compose.onNodeWithTag("connect_button").performScrollTo().performClick()
        compose.await(loginScreen)
    }

    @Test
    fun picksAServerFromTheCloudListAndConnects() {
        compose.await(hasTestTag("server_cloud_picker"))
        compose.onNodeWithTag("server_cloud_picker").performClick()
        // Waiting for the stub entry's region-and-URL line ensures the list has loaded before an
        // entry is picked.
        compose.await(hasText("eu · " + app.server.url() + "/"))
        compose.onNodeWithText("Second site").performClick()
        compose.await(hasTestTag("server_cloud_picker") and hasText("Second site"))
        compose.onNodeWithTag("connect_button").performScrollTo().performClick()
        compose.await(loginScreen)
    }

    @Test
    fun languageAndThemeRedrawTheScreenAndAreKeptAfterARestart() {
        compose.await(hasText("Connect to your server"))
        // The language toggle redraws the heading in Chinese.
        compose.onNodeWithText("中").performClick()
        compose.await(hasText("连接到你的服务器"))
        compose.onNodeWithTag("server_theme_toggle").performClick()
        compose.await(hasContentDescription("Switch to light"))
        // A recreate keeps the process and storage, so the language and theme shown afterwards
        // come from what was saved.
        app.restart()
        compose.await(hasText("连接到你的服务器"))
        compose.await(hasContentDescription("Switch to light"))
        compose.onNodeWithText("EN").performClick()
        compose.await(hasText("Connect to your server"))
    }

    @Test
    fun theSignUpLinkOpensTheRegistrationPage() {
        compose.await(hasText("Sign up"))
        compose.onNodeWithText("Sign up").performScrollTo().performClick()
        // Robolectric records started activities instead of launching them, so the link's intent
        // is read from that record.
        val intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://portal.example/servers", intent.dataString)
    }

    @Test
    fun aTestInputBroadcastFillsInTheServerAndConnects() {
        compose.await(hasTestTag("connect_button"))
        // The broadcast is limited to the app's own package; its extras name the field to fill and
        // the text, and the screen then connects without a click.
        compose.activity.sendBroadcast(
            Intent(TestInputReceiver.ACTION_TEST_INPUT).setPackage(compose.activity.packageName)
                .putExtra("field", "server_url").putExtra("text", app.server.url()),
        )
        compose.await(loginScreen)
    }
}
