/*
 * Publishes a newer version on the stub server before launch, logs in, and follows the main
 * screen's update prompt: the notes are shown, Update now leads to an Open settings step, and that
 * step opens the system screen for allowing installs from this app.
 */
package com.talratra.android.feature.update

import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talratra.android.MainActivity
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    @get:Rule val app = YaoAppRule(MainActivity::class.java) { server.publishUpdate("0.6.40", "Faster sync", null) }

    @Test
    fun theMainScreenOffersANewerVersionDownloadsItAndAsksToAllowUnknownSources() {
        app.logIn()
        app.compose.await(hasText("New version 0.6.40 available"))
        app.compose.onNodeWithText("Faster sync").assertExists()
        app.compose.onNodeWithText("Update now").performClick()
        app.compose.await(hasText("Open settings"))
        app.compose.onNodeWithText("Open settings").performClick()
        // resetAppState leaves the app unable to request package installs, so the prompt asks for
        // that setting; the intent carries a package: URI naming this app.
        val intent = shadowOf(app.compose.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:" + app.compose.activity.packageName, intent.dataString)
    }
}
