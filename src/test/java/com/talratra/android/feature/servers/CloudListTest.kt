/*
 * Drives the server screen against a local mock server instead of the stub's cloud list, then
 * checks that a failed load offers Retry and that an empty list leaves the connect button
 * disabled.
 */
package com.talratra.android.feature.servers

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talratra.android.MainActivity
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cloud list from a base that first fails, then answers with no servers. */
@RunWith(RobolectricTestRunner::class)
class CloudListTest {
    private val cloud = MockWebServer().apply {
        // Responses go out in queue order, so the first list request gets the 502 and only the
        // retry gets the empty array.
        enqueue(MockResponse().setResponseCode(502))
        enqueue(MockResponse().setBody("[]"))
    }

    @get:Rule val app = YaoAppRule(MainActivity::class.java) {
        // This runs after the rule has pointed the same property at the stub server, so it
        // overrides that; trimEnd drops the slash the root URL ends with, leaving a base with no
        // trailing slash.
        System.setProperty(ServerViewModel.CLOUD_BASE_PROPERTY, cloud.url("/").toString().trimEnd('/'))
    }

    @After
    fun stop() = cloud.shutdown()

    @Test
    fun aFailedListOffersARetryAndAnEmptyOneLeavesNothingToConnectTo() {
        app.compose.await(hasText("Failed to load cloud servers"))
        app.compose.onNodeWithText("Retry").performClick()
        app.compose.await(hasText("No cloud servers available"))
        app.compose.onNodeWithTag("connect_button").assertIsNotEnabled()
    }
}
