package com.talratra.android.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.talratra.android.feature.assistants.create.AssistantsCreateScreen
import com.talratra.android.feature.computers.vnc.VncScreen

/**
 * Destination content for the assistant creation and VNC routes of the main navigation graph.
 */
internal object MainScreenDestinations {
    /**
     * The back stack entry is ignored, so this route passes no arguments to
     * AssistantsCreateScreen.
     */
    val assistantsCreateContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        AssistantsCreateScreen()
    }

    // The VNC route requires a "sandboxId" argument.
    val vncContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        VncScreen(backStackEntry.arguments?.getString("sandboxId")!!)
    }
}
