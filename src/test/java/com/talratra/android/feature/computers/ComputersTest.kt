/*
 * Tests the Computers screen against the stub server. The list shows a sandbox named "This
 * machine" with its state and a system line built from the test JVM's own properties. Opening it
 * shows a remote desktop screen with a VNC address, and a closed server gives an error instead of
 * the list.
 */
package com.talratra.android.feature.computers

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talratra.android.MainActivity
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComputersTest {
    @get:Rule val app = YaoAppRule(MainActivity::class.java)
    private val c get() = app.compose

    private fun openComputers() = c.onNode(hasText("Computers") and hasClickAction()).performClick()

    @Test
    fun listsTheSandboxesWithTheirStateAndSystem() {
        app.logIn()
        openComputers()
        c.await(hasText("This machine"))
        c.onNodeWithText("running").assertExists()
        // The expected line is the lower-cased OS name, a slash, the architecture, then the CPU
        // count and host, separated by two spaces, e.g. "linux/amd64  8 CPU  host".
        val os = System.getProperty("os.name").lowercase()
        val cpus = Runtime.getRuntime().availableProcessors()
        c.onNodeWithText("$os/${System.getProperty("os.arch")}  $cpus CPU  host").assertExists()
    }

    @Test
    fun opensASandboxsVncScreen() {
        app.logIn()
        openComputers()
        c.await(hasText("This machine"))
        c.onNodeWithText("This machine").performClick()
        c.await(hasText("Remote desktop"))
        c.onNodeWithText("VNC: box-", substring = true).assertExists()
    }

    @Test
    fun aFailedLoadShowsItsErrorInsteadOfTheList() {
        app.logIn()
        // Closing the server after sign-in makes the screen's load fail.
        app.server.close()
        openComputers()
        c.await(hasText("Failed to connect", substring = true))
        c.onNodeWithText("This machine").assertDoesNotExist()
    }
}
