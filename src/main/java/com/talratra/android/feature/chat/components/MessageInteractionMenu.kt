/*
 * Wraps chat message content in a Box whose long press opens a centered popup with one copy row,
 * which puts the message text on the clipboard. A single remembered boolean drives the menu: the
 * long press sets it, and both popup dismissal and the copy helper clear it. The clipboard manager
 * and context are read from composition locals while composing and then handed to the
 * non-composable helper, which runs later from a click callback. The popup only exists while the
 * flag is true and the content is neither null nor blank.
 */
package com.talratra.android.feature.chat.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.ui.showCopiedToast

// 消息选择所用的气泡轻量封装：长按弹出“复制”菜单。
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageInteractionWrapper(
    content: String?,
    modifier: Modifier = Modifier,
    innerContent: @Composable () -> Unit
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Held in a MutableState, not a delegated var, so the same object can be passed to copyContent
    // and cleared there; remember keeps it across recompositions.
    val showMenu = remember { mutableStateOf(false) }

    // combinedClickable needs an onClick, so an empty one is passed and only the long press has an
    // effect.
    Box(
        modifier = modifier.combinedClickable(
            onClick = {},
            onLongClick = { showMenu.value = true }
        ),
        contentAlignment = Alignment.TopStart
    ) {
        innerContent()

        // For null, empty or whitespace-only content the long press still sets the flag, but no
        // popup is composed, so nothing appears.
        if (showMenu.value && !content.isNullOrBlank()) {
            // A focusable popup takes back presses and outside touches, which call
            // onDismissRequest and reset the flag, closing the menu without copying.
            Popup(
                onDismissRequest = { showMenu.value = false },
                alignment = Alignment.Center,
                properties = PopupProperties(focusable = true)
            ) {
                Surface(
                    shape = RoundedCornerShape(CuiTokens.Radius.lg),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = CuiTokens.Elevation.raised,
                    shadowElevation = CuiTokens.Elevation.modal,
                    border = BorderStroke(CuiTokens.Line.hairline, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    // The clickable sits on the whole row, so a tap on the icon, the spacing or
                    // the label all copy and close.
                    Row(
                        modifier = Modifier
                            .clickable { copyContent(clipboard, content, context, showMenu) }
                            .padding(horizontal = CuiTokens.Size.rowPad, vertical = CuiTokens.Size.menuRowV),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // 图标容器：主色的浅色调（12% 不透明度），叠加于 surface 上。
                        Box(
                            modifier = Modifier
                                .size(CuiTokens.Size.chip)
                                .clip(RoundedCornerShape(CuiTokens.Radius.sm))
                                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon and the visible label share the menu_copy string, so
                            // accessibility services announce the same word that is shown.
                            Icon(
                                Icons.Default.ContentCopy,
                                contentDescription = stringResource(R.string.menu_copy),
                                tint = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.size(CuiTokens.Size.menuIcon)
                            )
                        }
                        Spacer(modifier = Modifier.width(CuiTokens.Space.s3))
                        Text(
                            text = stringResource(R.string.menu_copy),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            }
        }
    }
}

/**
 * Runs in a fixed order: write the clipboard, show the toast, then clear the flag so the popup
 * leaves on the next recomposition.
 */
private fun copyContent(
    clipboard: ClipboardManager,
    content: String?,
    context: Context,
    showMenu: MutableState<Boolean>
) {
    // From its only caller the content is already known to be non-blank, so the empty-string
    // fallback is not reached there; AnnotatedString wraps it because this clipboard API takes
    // styled text.
    clipboard.setText(AnnotatedString(content ?: ""))
    showCopiedToast(context)
    showMenu.value = false
}
