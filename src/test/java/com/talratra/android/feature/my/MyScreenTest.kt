/*
 * Tests the My tab of MainActivity through YaoAppRule: the server shown, theme, language, the
 * update check, logout, changing the server and the computers page. Each test logs in and opens My
 * through the tab with the matching label, which changes when the language does. The await helper
 * runs the main looper on every poll, because view model work resumes there. Theme and language
 * are checked again after app.restart, so they must be kept across a restart.
 */
package com.talratra.android.feature.my

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import com.talratra.android.MainActivity
import com.talratra.android.core.updater.UpdateState
import com.talratra.android.data.local.ServerConfigStore
import com.talratra.android.testing.YaoAppRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MyScreenTest {
    @get:Rule val app = YaoAppRule(MainActivity::class.java)

    /**
     * Matches only nodes with the Tab role, so a label is found on the tab bar rather than in
     * other text.
     */
    private val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /** Waits for [matcher], running the main looper meanwhile (view-model work resumes there). */
    private fun await(matcher: SemanticsMatcher, present: Boolean = true) = app.compose.waitUntil(10_000) {
        // Runs the main looper for 50 ms on each poll, so posted work moves on while the test
        // waits.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        app.compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * The label is "Me" in English and "我的" after switching to Simplified Chinese; the "Yao
     * Agents" text marks the My screen as shown.
     */
    private fun openMy(label: String = "Me") {
        await(isTab and hasText(label))
        app.compose.onNode(isTab and hasText(label)).performClick()
        await(hasText("Yao Agents"))
    }

    private fun click(text: String) = app.compose.onAllNodesWithText(text).onFirst().performClick()

    /** A row of My, scrolled into view first. */
    private fun row(text: String) = app.compose.onNodeWithText(text).performScrollTo().performClick()

    /** An option of the open sheet: the sheet is composed after the screen, so its node comes last. */
    private fun pick(text: String) = app.compose.onAllNodesWithText(text).onLast().performClick()

    /**
     * Reads whether the status bar uses light appearance, which the tests take as the sign of the
     * light theme.
     */
    private fun lightBars(): Boolean {
        var light = false
        app.compose.activityRule.scenario.onActivity {
            light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars
        }
        return light
    }

    @Test
    fun showsTheConnectedServer() {
        app.logIn()
        openMy()
        await(hasText(app.server.url()))
    }

    @Test
    fun themeSwitchesLiveAndIsKeptAfterRestart() {
        app.logIn()
        openMy()
        assertTrue(lightBars())
        click("Theme")
        // Dark must take effect without a restart, seen as the status bar leaving light
        // appearance.
        pick("Dark")
        app.compose.waitUntil { !lightBars() }
        app.restart()
        openMy()
        await(hasText("Dark"))
        assertFalse(lightBars())
    }

    @Test
    fun languageSwitchIsKeptAfterRestartAndFollowSystemReturnsToTheDevice() {
        app.logIn()
        openMy()
        click("Language")
        pick("简体中文")
        // The tab label changes to Chinese at once, and again after the restart.
        openMy("我的")
        app.restart()
        openMy("我的")
        click("语言")
        // Following the system returns to the device language, so the tab reads "Me" again.
        pick("跟随系统")
        openMy("Me")
    }

    @Test
    fun manualUpdateCheckSaysUpToDateOrOffersTheUpdate() {
        app.logIn()
        openMy()
        // The first published version is one the app does not count as newer, so the check reports
        // being up to date; the message then goes away on its own.
        app.server.publishUpdate("0.6.37", "Same build.", null)
        row("Check for updates")
        await(hasText("You're on the latest version"))
        await(hasText("You're on the latest version"), present = false)
        app.server.publishUpdate("0.7.0", "Faster boards.", null)
        row("Check for updates")
        await(hasText("New version 0.7.0 available"))
    }

    @Test
    fun failedUpdateCheckDoesNotClaimUpToDate() {
        app.logIn()
        openMy()
        // The update manager's state is watched directly, because a failed check leaves nothing on
        // screen to wait for.
        val manager = app.compose.activity.updateManager
        row("Check for updates")
        app.compose.waitUntil(10_000) {
            ShadowLooper.idleMainLooper()
            // Nothing is published in this test, and the check ends back in Idle.
            manager.state.value is UpdateState.Idle
        }
        app.compose.waitForIdle()
        // Once the UI has settled, the up-to-date message must not be shown.
        app.compose.onNodeWithText("You're on the latest version").assertDoesNotExist()
    }

    @Test
    fun logoutClearsTheTokensAndReturnsToTheServerScreen() {
        app.logIn()
        openMy()
        row("Log out")
        await(hasTestTag("server_custom_tab"))
        val store = ServerConfigStore(ApplicationProvider.getApplicationContext())
        runBlocking {
            // Both saved tokens are cleared in the store after logout.
            assertEquals("", store.accessToken.first())
            assertEquals("", store.refreshToken.first())
        }
    }

    @Test
    fun serverDialogCancelsOrChangesTheServer() {
        app.logIn()
        openMy()
        click("Server")
        await(hasText("Change server"))
        // Cancel closes the dialog and leaves My open; OK instead leads to the server screen.
        click("Cancel")
        await(hasText("Change server"), present = false)
        app.compose.onNodeWithText("Yao Agents").assertExists()

        click("Server")
        click("OK")
        await(hasTestTag("server_custom_tab"))
    }

    @Test
    fun opensComputersAndComesBack() {
        app.logIn()
        openMy()
        row("My computers")
        await(hasText("This machine"))
        // Back from the computers page returns to My.
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        await(hasText("Yao Agents"))
    }
}
