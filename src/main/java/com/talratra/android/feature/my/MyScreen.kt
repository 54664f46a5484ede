/*
 * Builds the "My" settings screen as a scrolling column of cards: a server card, a block of
 * settings rows, navigation entries, update and about rows, and a logout button. It turns the view
 * model's flows into Compose state and reads them as it draws. Three remembered flags open the
 * theme sheet, the language sheet and the change-server dialog. Each of these has its own
 * click-handler objects, which receive the view model and the flag they may clear. Two effects run
 * alongside the UI: one forwards logout events to onLogout, and one shows a snackbar when an
 * update check finds the app already up to date.
 */
package com.talratra.android.feature.my

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Computer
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens

/**
 * Screen entry point. Callers must supply onLogout, while the two navigation callbacks default to
 * MyScreenNoOpAction, so a caller that omits them gets rows that do nothing when tapped. The view
 * model comes from Hilt when none is passed in.
 */
@Composable
fun MyScreen(
    onLogout: () -> Unit,
    onNavigateToComputers: () -> Unit = MyScreenNoOpAction,
    onNavigateToChats: () -> Unit = MyScreenNoOpAction,
    viewModel: MyViewModel = hiltViewModel(),
) {
    // These three stay as State objects instead of delegated values, so they can be handed to
    // SettingsRowsContent and the sheets and read there through .value.
    val themeMode = viewModel.themeMode.collectAsState()
    val locale = viewModel.locale.collectAsState()
    val serverUrl = viewModel.serverUrl.collectAsState()
    // This is a hard cast, so it throws ClassCastException if the composition's context is not
    // itself an Activity. The activity is passed only to the locale actions.
    val activity = LocalContext.current as Activity
    // The scope belongs to this composition and is cancelled when the screen leaves it. Any work
    // the locale actions launch in it stops with the screen.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val checkedLatest by viewModel.checkedLatest.collectAsState()
    // The message is resolved here during composition because stringResource is composable and
    // cannot be called inside the LaunchedEffect below.
    val latestMsg = stringResource(R.string.update_latest)

    // These flags survive recomposition but not configuration changes, since they use remember
    // rather than rememberSaveable, so an open sheet or dialog closes on rotation.
    val showThemeSheet = remember { mutableStateOf(false) }
    val showLangSheet = remember { mutableStateOf(false) }
    val showServerDialog = remember { mutableStateOf(false) }

    // The Unit key starts collection once when the screen enters composition and keeps it running
    // until the screen leaves. Each emitted event goes to a LogoutCollector built around onLogout.
    LaunchedEffect(Unit) {
        viewModel.logoutEvent.collect(LogoutCollector(onLogout))
    }

    // This restarts whenever checkedLatest changes. showSnackbar suspends until the snackbar is
    // dismissed or times out, and only then is the flag consumed. When it drops back to false the
    // effect reruns and does nothing, which readies the next true to show a snackbar again.
    LaunchedEffect(checkedLatest) {
        if (checkedLatest) {
            snackbarHostState.showSnackbar(latestMsg)
            viewModel.consumeCheckedLatest()
        }
    }

    val colorScheme = MaterialTheme.colorScheme
    // Dark mode is inferred by comparing the theme's surface colour with CuiDark.bgMenu. Any dark
    // scheme whose surface differs from that token gets the light palette below.
    val isDark = colorScheme.surface == CuiDark.bgMenu
    val bgContent = if (isDark) CuiDark.neoBgContent else CuiLight.neoBgContent
    val cardBg = if (isDark) CuiDark.neoBgCard else CuiLight.neoBgCard
    val textPrimary = if (isDark) CuiDark.neoTextPrimary else CuiLight.neoTextPrimary
    val textSecondary = if (isDark) CuiDark.neoTextSecondary else CuiLight.neoTextSecondary

    // The top bar is empty, and the content insets cover only the top status bar, so the padding
    // reserves status-bar height and adds nothing at the bottom.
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
                // Receives the serverUrl State itself rather than its value.
                MyScreenServerContent(textPrimary, textSecondary, serverUrl)
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(CuiTokens.Radius.md),
                colors = CardDefaults.cardColors(containerColor = cardBg),
                elevation = CardDefaults.cardElevation(defaultElevation = CuiTokens.Elevation.flat),
            ) {
                Column {
                    // A SettingsRowsContent is built from the colours, the three flags and the
                    // three states, and its invoke is called as a member inside with, which lets
                    // it open the server dialog and the theme and language sheets.
                    with(
                        SettingsRowsContent(
                            textPrimary, textSecondary, showServerDialog, isDark,
                            showThemeSheet, showLangSheet, serverUrl, themeMode, locale,
                        ),
                    ) { invoke() }
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(CuiTokens.Radius.md),
                colors = CardDefaults.cardColors(containerColor = cardBg),
                elevation = CardDefaults.cardElevation(defaultElevation = CuiTokens.Elevation.flat),
            ) {
                // The empty subtitle leaves the row showing only its icon and title, with the
                // title still filling the width.
                MenuRow(
                    icon = Icons.Filled.Computer,
                    title = stringResource(R.string.my_computers),
                    subtitle = "",
                    textPrimary = textPrimary,
                    textSecondary = textSecondary,
                    onClick = onNavigateToComputers,
                )
                MenuRow(
                    icon = Icons.AutoMirrored.Filled.Chat,
                    title = stringResource(R.string.title_chat_sessions),
                    subtitle = "",
                    textPrimary = textPrimary,
                    textSecondary = textSecondary,
                    onClick = onNavigateToChats,
                )
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(CuiTokens.Radius.md),
                colors = CardDefaults.cardColors(containerColor = cardBg),
                elevation = CardDefaults.cardElevation(defaultElevation = CuiTokens.Elevation.flat),
            ) {
                // The content object gets the whole view model, so its rows call into it directly
                // rather than through callbacks.
                Column {
                    // Tapping the update row starts an update check. Only the "already latest"
                    // outcome is reported on this screen, through checkedLatest.
                    with(UpdateAndAboutRowsContent(textPrimary, textSecondary, isDark, viewModel)) { invoke() }
                }
            }

            Spacer(Modifier.weight(1f))

            // The logout button only runs LogoutAction on the view model. Leaving the screen
            // happens through the logoutEvent collection above, not here.
            OutlinedButton(
                onClick = LogoutAction(viewModel),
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

    // Each sheet is composed only while its flag is true. Dismissing it by swipe or scrim tap
    // clears the flag, and the option actions receive the flag so they can close it too.
    if (showThemeSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showThemeSheet.value = false },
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
                // Options are matched by exact string. A stored mode other than "system", "light"
                // or "dark" leaves every option unselected, whereas themeLabel would show the
                // follow-system label for it.
                SheetOption(
                    stringResource(R.string.settings_theme_follow_system),
                    themeMode.value == "system",
                    ThemeSystemAction(viewModel, showThemeSheet),
                )
                SheetOption(
                    stringResource(R.string.settings_theme_light),
                    themeMode.value == "light",
                    ThemeLightAction(viewModel, showThemeSheet),
                )
                SheetOption(
                    stringResource(R.string.settings_theme_dark),
                    themeMode.value == "dark",
                    ThemeDarkAction(viewModel, showThemeSheet),
                )
                Spacer(Modifier.height(CuiTokens.Space.s6))
            }
        }
    }

    if (showLangSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showLangSheet.value = false },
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
                // Besides the view model and flag, the locale actions get the coroutine scope and
                // the activity, unlike the theme actions.
                SheetOption(
                    stringResource(R.string.settings_lang_follow_system),
                    locale.value == "system",
                    SetSystemLocaleAction(scope, activity, viewModel, showLangSheet),
                )
                // Selected only when the stored locale is exactly "zh", so a value such as "zh-CN"
                // marks no option.
                SheetOption(
                    stringResource(R.string.settings_lang_zh),
                    locale.value == "zh",
                    SetChineseLocaleAction(scope, activity, viewModel, showLangSheet),
                )
                SheetOption(
                    stringResource(R.string.settings_lang_en),
                    locale.value == "en",
                    SetEnglishLocaleAction(scope, activity, viewModel, showLangSheet),
                )
                Spacer(Modifier.height(CuiTokens.Space.s6))
            }
        }
    }

    // Back presses, outside taps and the cancel button all close the dialog through the same
    // DismissServerDialogAction. Only the confirm button runs ChangeServerAction.
    if (showServerDialog.value) {
        AlertDialog(
            onDismissRequest = DismissServerDialogAction(showServerDialog),
            confirmButton = {
                TextButton(onClick = ChangeServerAction(viewModel, showServerDialog)) {
                    // The confirm label uses the platform's built-in OK string rather than an app
                    // resource.
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = DismissServerDialogAction(showServerDialog)) {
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
 * One tappable settings row: icon, then title, then subtitle on the right. The whole row, including
 * its padding, is the click target. iconTint draws the icon in the primary colour.
 */
@Composable
internal fun MenuRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    iconTint: Boolean = false,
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
        // contentDescription is null because the title text beside the icon already labels the
        // row.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(CuiTokens.Size.iconMenu),
            tint = if (iconTint) MaterialTheme.colorScheme.primary else textPrimary,
        )
        // rowGapH sets the fixed gap between the icon and the title.
        Spacer(Modifier.width(CuiTokens.Size.rowGapH))
        // Weight 1f lets the title take the remaining width, which pushes the subtitle to the row's
        // end edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = textPrimary,
        )
        // The subtitle has no overflow setting, so text past valueMaxLines is clipped rather than
        // ellipsised.
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary,
            maxLines = valueMaxLines,
        )
    }
}

/**
 * One radio-style choice in a bottom sheet. The caller supplies the selection state, so the row
 * holds none of its own and shows whatever the caller computed on each recomposition.
 */
@Composable
private fun SheetOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the vertical padding is part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = CuiTokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The RadioButton gets the same onClick as the row, so tapping the circle itself or
        // anywhere else on the row runs the same action once.
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.width(CuiTokens.Space.s3))
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Maps a stored theme mode to its display label. Only "light" and "dark" are matched, and any
 * other value, including an unknown one such as "auto", falls back to the follow-system label.
 */
@Composable
internal fun themeLabel(mode: String): String = when (mode) {
    "light" -> stringResource(R.string.settings_theme_light)
    "dark" -> stringResource(R.string.settings_theme_dark)
    else -> stringResource(R.string.settings_theme_follow_system)
}

/**
 * Maps a stored locale to its display label by exact match, so "en" gives the English label, while
 * "en-US" or an empty string falls through to the follow-system label.
 */
@Composable
internal fun langLabel(locale: String): String = when (locale) {
    "zh" -> stringResource(R.string.settings_lang_zh)
    "en" -> stringResource(R.string.settings_lang_en)
    else -> stringResource(R.string.settings_lang_follow_system)
}
