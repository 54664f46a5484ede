package com.talratra.android.feature.my

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.talratra.android.BuildConfig
import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import kotlinx.coroutines.launch

@Composable
fun MyScreen(
    onLogout: () -> Unit,
    onNavigateToComputers: () -> Unit = {},
    viewModel: MyViewModel = hiltViewModel(),
) {
    val themeMode = viewModel.themeMode.collectAsState()
    val locale = viewModel.locale.collectAsState()
    val serverUrl = viewModel.serverUrl.collectAsState()
    // LocalContext must be an Activity itself, or this cast throws. It is needed so the language
    // options can call recreate().
    val activity = LocalContext.current as Activity
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val checkedLatest by viewModel.checkedLatest.collectAsState()
    // Resolved during composition because stringResource cannot be called inside the effect's
    // coroutine.
    val latestMsg = stringResource(R.string.update_latest)

    var showThemeSheet by remember { mutableStateOf(false) }
    var showLangSheet by remember { mutableStateOf(false) }
    var showServerDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so it collects for as long as MyScreen stays in composition. Every logout
    // event, from the button or the server dialog, reaches onLogout through here rather than from
    // the click handlers.
    LaunchedEffect(Unit) {
        viewModel.logoutEvent.collect { onLogout() }
    }

    // Keyed on checkedLatest, so the effect restarts each time the flag changes. showSnackbar
    // suspends until the snackbar is dismissed, and only then is the flag consumed. Resetting it
    // to false lets the next update check show the message again.
    LaunchedEffect(checkedLatest) {
        if (checkedLatest) {
            snackbarHostState.showSnackbar(latestMsg)
            viewModel.consumeCheckedLatest()
        }
    }

    val colorScheme = MaterialTheme.colorScheme
    // Dark mode is inferred by comparing the theme's surface colour with CuiDark.bgMenu. If the
    // dark scheme's surface stops matching that token, every colour below falls back to the light
    // palette.
    val isDark = colorScheme.surface == CuiDark.bgMenu
    val bgContent = if (isDark) CuiDark.neoBgContent else CuiLight.neoBgContent
    val cardBg = if (isDark) CuiDark.neoBgCard else CuiLight.neoBgCard
    val textPrimary = if (isDark) CuiDark.neoTextPrimary else CuiLight.neoTextPrimary
    val textSecondary = if (isDark) CuiDark.neoTextSecondary else CuiLight.neoTextSecondary

    // Only the top status-bar inset is applied, so content is not padded for the bottom system
    // bars.
    Scaffold(
        topBar = {},
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = bgContent,
        contentWindowInsets = WindowInsets.statusBars.only(WindowInsetsSides.Top),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = CuiTokens.Space.s4, vertical = CuiTokens.Space.s3),
            verticalArrangement = Arrangement.spacedBy(CuiTokens.Space.s3),
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(CuiTokens.Radius.md),
                colors = CardDefaults.cardColors(containerColor = cardBg),
                elevation = CardDefaults.cardElevation(defaultElevation = CuiTokens.Elevation.flat),
            ) {
                Column(modifier = Modifier.padding(CuiTokens.Space.s4)) {
                    Text(
                        text = stringResource(R.string.my_server),
                        style = MaterialTheme.typography.titleMedium,
                        color = textPrimary,
                    )
                    Text(
                        text = serverUrl.value,
                        style = MaterialTheme.typography.bodyMedium,
                        color = textSecondary,
                    )
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(CuiTokens.Radius.md),
                colors = CardDefaults.cardColors(containerColor = cardBg),
                elevation = CardDefaults.cardElevation(defaultElevation = CuiTokens.Elevation.flat),
            ) {
                Column {
                    // The server URL may be long, so this row allows two lines where other rows
                    // default to one.
                    MenuRow(
                        icon = Icons.Filled.Cloud,
                        label = stringResource(R.string.my_server),
                        value = serverUrl.value,
                        valueMaxLines = 2,
                        textPrimary = textPrimary,
                        textSecondary = textSecondary,
                        onClick = { showServerDialog = true },
                    )
                    // The divider's start inset is the row's horizontal padding plus the icon
                    // width plus the icon-to-label gap. This lines it up with the label text
                    // rather than the icon. It must change if MenuRow's padding or gap changes.
                    Box(
                        Modifier
                            .padding(start = CuiTokens.Space.s4 + CuiTokens.Size.iconMenu + CuiTokens.Size.rowGapH)
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(if (isDark) CuiDark.neoBorder else CuiLight.neoBorder)
                    )
                    MenuRow(
                        icon = Icons.Filled.DarkMode,
                        label = stringResource(R.string.my_theme),
                        value = themeLabel(themeMode.value),
                        textPrimary = textPrimary,
                        textSecondary = textSecondary,
                        onClick = { showThemeSheet = true },
                    )
                    Box(
                        Modifier
                            .padding(start = CuiTokens.Space.s4 + CuiTokens.Size.iconMenu + CuiTokens.Size.rowGapH)
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(if (isDark) CuiDark.neoBorder else CuiLight.neoBorder)
                    )
                    MenuRow(
                        icon = Icons.Filled.Language,
                        label = stringResource(R.string.my_language),
                        value = langLabel(locale.value),
                        textPrimary = textPrimary,
                        textSecondary = textSecondary,
                        onClick = { showLangSheet = true },
                    )
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(CuiTokens.Radius.md),
                colors = CardDefaults.cardColors(containerColor = cardBg),
                elevation = CardDefaults.cardElevation(defaultElevation = CuiTokens.Elevation.flat),
            ) {
                Column {
                    // Tapping the version row starts an update check. Only the "already latest"
                    // outcome is reported on this screen, through checkedLatest.
                    MenuRow(
                        icon = Icons.Filled.Info,
                        label = stringResource(R.string.my_version),
                        value = BuildConfig.VERSION_NAME,
                        textPrimary = textPrimary,
                        textSecondary = textSecondary,
                        onClick = { viewModel.checkUpdate() },
                    )
                    Box(
                        Modifier
                            .padding(start = CuiTokens.Space.s4 + CuiTokens.Size.iconMenu + CuiTokens.Size.rowGapH)
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(if (isDark) CuiDark.neoBorder else CuiLight.neoBorder)
                    )
                    MenuRow(
                        icon = Icons.Filled.Link,
                        label = stringResource(R.string.my_github),
                        value = "GitHub",
                        textPrimary = textPrimary,
                        textSecondary = textSecondary,
                        onClick = {},
                    )
                }
            }

            Spacer(Modifier.weight(1f))

            // Logout goes through the view model. Navigation happens when logoutEvent is
            // collected, not here.
            OutlinedButton(
                onClick = { viewModel.logout() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = CuiTokens.Space.s2),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.error,
                ),
            ) {
                Text(stringResource(R.string.btn_logout))
            }
        }
    }

    if (showThemeSheet) {
        ModalBottomSheet(
            onDismissRequest = { showThemeSheet = false },
            tonalElevation = CuiTokens.Elevation.flat,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = CuiTokens.Space.s4, vertical = CuiTokens.Space.s2),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.my_theme),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = CuiTokens.Space.s3),
                )
                // These keys ("system", "light", "dark") must match the values setThemeMode stores
                // and the keys themeLabel checks. An unknown stored value leaves every option
                // unselected.
                SheetOption(
                    stringResource(R.string.settings_theme_follow_system),
                    themeMode.value == "system"
                ) {
                    viewModel.setThemeMode("system")
                    showThemeSheet = false
                }
                SheetOption(
                    stringResource(R.string.settings_theme_light),
                    themeMode.value == "light"
                ) {
                    viewModel.setThemeMode("light")
                    showThemeSheet = false
                }
                SheetOption(
                    stringResource(R.string.settings_theme_dark),
                    themeMode.value == "dark"
                ) {
                    viewModel.setThemeMode("dark")
                    showThemeSheet = false
                }
                // Bottom space in the sheet so the last option is not flush with the sheet's lower
                // edge.
                Spacer(Modifier.height(CuiTokens.Space.s6))
            }
        }
    }

    if (showLangSheet) {
        ModalBottomSheet(
            onDismissRequest = { showLangSheet = false },
            tonalElevation = CuiTokens.Elevation.flat,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = CuiTokens.Space.s4, vertical = CuiTokens.Space.s2),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.my_language),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = CuiTokens.Space.s3),
                )
                // Same rule for locale keys: "system", "zh" and "en" must match setLocale and
                // langLabel.
                SheetOption(
                    stringResource(R.string.settings_lang_follow_system),
                    locale.value == "system"
                ) {
                    // The sheet is closed before the coroutine starts. Inside it, recreate() runs
                    // only after setLocale returns, so the activity restarts after the new value
                    // has been set.
                    showLangSheet = false
                    scope.launch {
                        viewModel.setLocale("system")
                        activity.recreate()
                    }
                }
                SheetOption(
                    stringResource(R.string.settings_lang_zh),
                    locale.value == "zh"
                ) {
                    showLangSheet = false
                    scope.launch {
                        viewModel.setLocale("zh")
                        activity.recreate()
                    }
                }
                SheetOption(
                    stringResource(R.string.settings_lang_en),
                    locale.value == "en"
                ) {
                    showLangSheet = false
                    scope.launch {
                        viewModel.setLocale("en")
                        activity.recreate()
                    }
                }
                Spacer(Modifier.height(CuiTokens.Space.s6))
            }
        }
    }

    if (showServerDialog) {
        // The dialog takes no input. Confirming only logs out, and the server address shown in the
        // rows is not changed here.
        AlertDialog(
            onDismissRequest = { showServerDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showServerDialog = false
                    viewModel.logout()
                }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { showServerDialog = false }) {
                    Text(stringResource(R.string.btn_cancel))
                }
            },
            icon = { Icon(Icons.Filled.Cloud, contentDescription = null) },
            title = { Text(stringResource(R.string.my_change_server)) },
            text = { Text(stringResource(R.string.my_change_server_desc)) },
        )
    }
}

/**
 * One tappable settings row: icon, then label, then value on the right. The whole row, including
 * its padding, is the click target.
 */
@Composable
private fun MenuRow(
    icon: ImageVector,
    label: String,
    value: String,
    valueMaxLines: Int = 1,
    textPrimary: Color,
    textSecondary: Color,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(
                horizontal = CuiTokens.Space.s4,
                vertical = CuiTokens.Size.rowPad,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(CuiTokens.Size.iconMenu),
            tint = textPrimary,
        )
        Spacer(Modifier.width(CuiTokens.Size.rowGapH))
        // Weight 1f lets the label take the remaining width, which pushes the value to the row's
        // end edge.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = textPrimary,
        )
        // The value has no overflow setting, so text past valueMaxLines is clipped rather than
        // ellipsised.
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary,
            maxLines = valueMaxLines,
        )
    }
}

/**
 * One radio choice in a bottom sheet. The whole row, including its vertical padding, is clickable.
 */
@Composable
private fun SheetOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = CuiTokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The radio button shares the row's handler, so a tap on either target runs onClick once.
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.width(CuiTokens.Space.s3))
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Any mode other than "light" or "dark", including empty, is shown as follow-system. The sheet,
 * however, marks no option as selected in that case.
 */
@Composable
private fun themeLabel(mode: String): String = when (mode) {
    "light" -> stringResource(R.string.settings_theme_light)
    "dark" -> stringResource(R.string.settings_theme_dark)
    else -> stringResource(R.string.settings_theme_follow_system)
}

/**
 * Any locale other than "zh" or "en", including empty, is shown as follow-system.
 */
@Composable
private fun langLabel(locale: String): String = when (locale) {
    "zh" -> stringResource(R.string.settings_lang_zh)
    "en" -> stringResource(R.string.settings_lang_en)
    else -> stringResource(R.string.settings_lang_follow_system)
}
