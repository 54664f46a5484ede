/*
 * Renders the settings group of three menu rows (server, theme, language) separated by hairline
 * dividers, inside a caller's column. Each subtitle reads a State's value during composition, so
 * the subtitle recomposes when that state changes. Each row's click handler is built around that
 * row's MutableState flag, and the same flags are held by whoever shows the matching dialog or
 * sheet.
 */
package com.talratra.android.feature.my

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens

/**
 * 设置分组：自定义设备服务器 / 主题 / 语言。
 */
internal class SettingsRowsContent(
    private val textPrimary: Color,
    private val textSecondary: Color,
    private val showServerDialog: MutableState<Boolean>,
    private val isDark: Boolean,
    private val showThemeSheet: MutableState<Boolean>,
    private val showLangSheet: MutableState<Boolean>,
    private val serverUrl: State<String>,
    private val themeMode: State<String>,
    private val locale: State<String>,
) {
    /**
     * As a member extension it can only be called where both this object and a ColumnScope are
     * receivers, for example with(content) { invoke() } inside a Column; rows appear in the order
     * written.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // A blank or whitespace-only URL, such as "  ", shows the server_subtitle string instead.
        // remember keyed on the flag keeps one handler object across recompositions until a
        // different MutableState is passed. This is the only row here that sets iconTint.
        MenuRow(
            icon = Icons.Filled.Dns,
            title = stringResource(R.string.my_server),
            subtitle = serverUrl.value.ifBlank { stringResource(R.string.server_subtitle) },
            iconTint = true,
            textPrimary = textPrimary,
            textSecondary = textSecondary,
            onClick = remember(showServerDialog) { OpenServerDialogAction(showServerDialog) },
        )
        // isDark is a plain constructor value, not a State, so the divider colour changes only
        // when the caller passes a new instance with a different flag.
        Divider(
            modifier =
                Modifier.padding(
                    horizontal = CuiTokens.Size.dividerInset,
                ),
            thickness = CuiTokens.Line.hairline,
            color = if (isDark) CuiDark.neoBorderCard else CuiLight.neoBorderCard,
        )
        // This row omits iconTint, so MenuRow's default for it applies; the subtitle is themeLabel
        // of the current theme mode.
        MenuRow(
            icon = Icons.Filled.DarkMode,
            title = stringResource(R.string.my_theme),
            subtitle = themeLabel(themeMode.value),
            textPrimary = textPrimary,
            textSecondary = textSecondary,
            onClick = remember(showThemeSheet) { OpenThemeSheetAction(showThemeSheet) },
        )
        // Uses the same inset, thickness and colour as the divider above, so the two stay alike
        // only if both are edited together.
        Divider(
            modifier =
                Modifier.padding(
                    horizontal = CuiTokens.Size.dividerInset,
                ),
            thickness = CuiTokens.Line.hairline,
            color = if (isDark) CuiDark.neoBorderCard else CuiLight.neoBorderCard,
        )
        // The subtitle is langLabel of the current locale value; the handler is remembered per
        // language-sheet flag, like the two rows above.
        MenuRow(
            icon = Icons.Filled.Language,
            title = stringResource(R.string.my_language),
            subtitle = langLabel(locale.value),
            textPrimary = textPrimary,
            textSecondary = textSecondary,
            onClick = remember(showLangSheet) { OpenLangSheetAction(showLangSheet) },
        )
    }
}
