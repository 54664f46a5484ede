/*
 * Renders two menu rows inside a caller's column: an update check and an about row showing the app
 * version, split by a hairline divider. The update row's click calls the view model's update check
 * through a handler built from the view model; the about row's handler does nothing. Colours and
 * the dark flag are constructor values, so they stay fixed for each instance.
 */
package com.talratra.android.feature.my

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.talratra.android.BuildConfig
import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens

/**
 * 更新 + 关于：前者触发 [MyViewModel.checkForUpdate]，
 * 后者保持占位 AboutAction。
 */
internal class UpdateAndAboutRowsContent(
    private val textPrimary: Color,
    private val textSecondary: Color,
    private val isDark: Boolean,
    private val viewModel: MyViewModel,
) {
    /**
     * Called like the settings rows: both this object and a ColumnScope must be receivers.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The subtitle is an empty string. The handler is not wrapped in remember, so each
        // recomposition builds a new CheckForUpdateAction.
        MenuRow(
            icon = Icons.Filled.SystemUpdate,
            title = stringResource(R.string.update_check),
            subtitle = "",
            textPrimary = textPrimary,
            textSecondary = textSecondary,
            onClick = CheckForUpdateAction(viewModel = viewModel),
        )
        Divider(
            modifier =
                Modifier.padding(
                    horizontal = CuiTokens.Size.dividerInset,
                ),
            thickness = CuiTokens.Line.hairline,
            color = if (isDark) CuiDark.neoBorderCard else CuiLight.neoBorderCard,
        )
        // The subtitle puts a "v" before BuildConfig.VERSION_NAME. AboutAction is an object, so
        // the same instance is passed every time.
        MenuRow(
            icon = Icons.Filled.Info,
            title = stringResource(R.string.my_about),
            subtitle = "v${BuildConfig.VERSION_NAME}",
            textPrimary = textPrimary,
            textSecondary = textSecondary,
            onClick = AboutAction,
        )
    }
}
