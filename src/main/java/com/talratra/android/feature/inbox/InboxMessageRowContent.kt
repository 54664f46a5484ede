/*
 * Builds the body of a per-message menu as a composable lambda: a fixed-width column with a pin
 * toggle, a bookmark toggle and, only when the message has unread content, a divider and a
 * mark-read entry. Each entry runs its own callback first and then sets the shared menuOpen state
 * to false, so the menu closes after any choice. The pin and bookmark labels switch between
 * pin/unpin and bookmark/unbookmark from the message's current flags.
 */
package com.talratra.android.feature.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens

private class InboxMessageRowContent(
    private val mainColor: Color,
    private val message: InboxMessage,
    private val onTogglePin: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
    private val isDark: Boolean,
    private val onToggleBookmark: () -> Unit,
    private val textSecondary: Color,
    private val onMarkRead: () -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.width(CuiTokens.Size.card),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            InboxMenuItem(Icons.Outlined.PushPin, mainColor, if (message.inboxPinned) stringResource(R.string.inbox_unpin) else stringResource(R.string.inbox_pin)) {
                onTogglePin()
                // The action runs before the menu is dismissed, and the same close step follows
                // every entry.
                menuOpen.value = false
            }
            // The star tint is chosen here from isDark, using the dark or light palette's warning
            // colour, while the other entries use colours passed in.
            InboxMenuItem(Icons.Outlined.Star, if (isDark) CuiDark.warning else CuiLight.warning, if (message.bookmarked) stringResource(R.string.inbox_unbookmark) else stringResource(R.string.inbox_bookmark)) {
                onToggleBookmark()
                menuOpen.value = false
            }
            // The divider sits inside this branch, so a message with nothing unread shows just the
            // two toggles and no divider.
            if (message.hasUnread) {
                Divider(thickness = CuiTokens.Line.hairline, color = MaterialTheme.colorScheme.outlineVariant)
                InboxMenuItem(Icons.Filled.Done, textSecondary, stringResource(R.string.inbox_mark_read)) {
                    onMarkRead()
                    menuOpen.value = false
                }
            }
        }
    }
}
