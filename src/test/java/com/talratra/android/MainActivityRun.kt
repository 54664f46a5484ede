package com.talratra.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import com.talratra.android.testing.YaoAppRule
import com.talratra.android.testing.await
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: the stand-in server, then MainActivity under Robolectric against it, and prints
 * what the first screen shows. Not part of the test suite (its name matches no test pattern); run
 * it with `mvn -q test -Dtest=MainActivityRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityRun {
    @get:Rule val app = YaoAppRule(MainActivity::class.java)

    @Test
    fun start() {
        app.compose.await(hasTestTag("server_cloud_picker"))
        val shown = app.compose.onAllNodes(
            SemanticsMatcher("text") { it.config.getOrNull(SemanticsProperties.Text) != null },
            useUnmergedTree = true,
        ).fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
        println("Stand-in server at ${app.server.url()}; the first screen shows:")
        shown.forEach { println("  | $it") }
    }
}
