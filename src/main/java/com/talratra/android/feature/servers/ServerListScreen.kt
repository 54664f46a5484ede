/*
 * Renders the pre-login screen where the user picks a server, either from a loaded cloud list or
 * by typing a URL, and then connects. The screen reads ServerViewModel state, theme and locale,
 * and derives one URL with effectiveUrl for whichever tab is active. It pushes that URL to the
 * ViewModel whenever its inputs change and again right before each connect call. A single event
 * collector calls onConnected, a toggle pill overlays the top-right corner, and a separate option
 * picker opens when the cloud selector is tapped.
 */
package com.talratra.android.feature.servers

import android.app.Activity
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.hilt.navigation.compose.hiltViewModel
import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.ui.components.CuiOption
import com.talratra.android.core.ui.components.CuiOptionPicker
import com.talratra.android.data.servers.CloudServerInfo
import kotlinx.coroutines.launch

/** Field corner radius: medium rounded rect (not a pill). */
private val ServerInputShape = RoundedCornerShape(CuiTokens.Radius.md)

/**
 * Uses the surface color as the container in every state and makes all indicator lines
 * transparent, so the fields draw no underline. Only the label and cursor colors change with focus
 * or error.
 */
@Composable
private fun serverFieldColors(): TextFieldColors =
    TextFieldDefaults.colors(
        focusedContainerColor = MaterialTheme.colorScheme.surface,
        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
        errorContainerColor = MaterialTheme.colorScheme.surface,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
        errorIndicatorColor = Color.Transparent,
        focusedLabelColor = MaterialTheme.colorScheme.primary,
        unfocusedLabelColor = MaterialTheme.colorScheme.onSurface,
        errorLabelColor = MaterialTheme.colorScheme.error,
        cursorColor = MaterialTheme.colorScheme.primary,
    )

/**
 * Most state lives in the ViewModel, but the active tab, the custom text and the picker's open
 * flag are remembered here and survive only while this composable stays in composition.
 */
@Composable
fun ServerListScreen(onConnected: () -> Unit, viewModel: ServerViewModel = hiltViewModel()) {
    // Each new ServerState emission recomposes the whole screen, including the button's enabled
    // check and the cloud picker branch.
    val state by viewModel.state.collectAsState()
    // The cast throws unless the screen is hosted where LocalContext is an Activity. The activity
    // is passed on to applyLocale.
    val activity = LocalContext.current as Activity
    val uriHandler = LocalUriHandler.current
    // Coroutines launched here are cancelled when the screen leaves composition, so a pending
    // locale change does not outlive it.
    val scope = rememberCoroutineScope()

    // Quick language/theme toggles.
    val themeMode by viewModel.themeMode.collectAsState(initial = "system")
    // Until the flow emits, "system" is assumed, so the first frame follows the device locale.
    val localePref by viewModel.locale.collectAsState(initial = "system")
    // This value is only used when themeMode is neither "light" nor "dark".
    val systemDark = androidx.compose.foundation.isSystemInDarkTheme()
    // Any value other than "light" or "dark", including "system", falls back to the device
    // setting. For example, "system" on a device in dark mode gives isDark = true.
    val isDark = when (themeMode) {
        "light" -> false
        "dark" -> true
        else -> systemDark
    }
    // For "system", the first configured device locale decides. A language of "zh" gives true, and
    // "en" or "fr" gives false.
    val isZh = when (localePref) {
        "zh" -> true
        "en" -> false
        else -> LocalConfiguration.current.locales[0].language.startsWith("zh", ignoreCase = true)
    }

    // Single entry, selected via a capsule tab switch: 0 = cloud, 1 = custom.
    // Default to cloud; switching tabs is what actually selects the entry.
    var tab by remember { mutableIntStateOf(0) }
    // When true, the CuiOptionPicker at the bottom of this function is shown. Selecting an option
    // or dismissing the picker sets it back to false.
    var cloudSiteOpen by remember { mutableStateOf(false) }
    // The custom field is local screen state.
    var customText by remember { mutableStateOf("") }

    // Expose only the active entry to the ViewModel.
    LaunchedEffect(tab, customText, state.cloudSelectedUrl, state.cloudServers) {
        // Runs again whenever a key changes. Typed text is kept while the cloud tab is active
        // because customText stays remembered. For example, on tab 0 with no selection and servers
        // [A, B], A's URL is sent; with an empty list, an empty string is sent.
        viewModel.onServerUrlChange(effectiveUrl(tab, state, customText))
    }

    // Keyed on Unit, so one collector lives for the whole composition. Only NavigateToLogin is
    // handled and every other event is ignored.
    LaunchedEffect(Unit) {
        // ServerListCollector receives onConnected, so navigation happens through the event stream
        // rather than through the state.
        viewModel.events.collect(ServerListCollector(onConnected))
    }

    // This is null when nothing is selected or when the selected URL is no longer in the loaded
    // list. In that case the picker shows its hint text.
    val selectedCloud = state.cloudServers.firstOrNull { it.url == state.cloudSelectedUrl }

    // The Box lets ServerQuickSettings sit on top of the scrolling column without taking part in
    // its layout.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
    // The inset paddings come before verticalScroll, so the scroll area stays clear of the status
    // bar, the navigation bar and the keyboard. The content padding comes after it and scrolls
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = CuiTokens.Space.s8, vertical = CuiTokens.Space.s6),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description is a fixed literal and is not localized.
        Image(painter = painterResource(R.drawable.ic_login_logo), contentDescription = "Nimbus", modifier = Modifier.size(CuiTokens.Size.logo))
        Spacer(Modifier.height(CuiTokens.Size.logoGap))
        Text(
            "Nimbus Console",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(CuiTokens.Space.s1))
        Text(
            stringResource(R.string.server_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(CuiTokens.Space.s6))

        // CapsuleTabs reports tab indices 0 and 1, which match the tab checks used throughout this
        // function and in effectiveUrl.
        CapsuleTabs(selected = tab, onSelect = { tab = it })
        Spacer(Modifier.height(CuiTokens.Space.s4))

        // Only one entry is composed at a time, so the cloud picker and the custom field are never
        // shown together.
        if (tab == 0) {
            CloudServerPicker(
                state = state,
                selectedCloud = selectedCloud,
                onOpen = { cloudSiteOpen = true },
                onRetry = { viewModel.loadCloudServers() },
            )
        } else {
            // The field is disabled while a connect attempt is loading. It shows its error state
            // whenever state.error is set.
            TextField(
                value = customText,
                onValueChange = { customText = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = CuiTokens.Size.fieldMax)
                    // Locale-stable test anchor for the field itself.
                    .testTag("server_custom_input"),
                enabled = !state.isLoading,
                label = { Text(stringResource(R.string.label_server_url)) },
                placeholder = { Text(stringResource(R.string.login_custom_full_hint)) },
                supportingText = { Text(stringResource(R.string.server_url_hint)) },
                singleLine = true,
                isError = state.error != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = {
                    viewModel.onServerUrlChange(effectiveUrl(tab, state, customText))
                    viewModel.connect()
                }),
                shape = ServerInputShape,
                colors = serverFieldColors(),
            )
        }

        Spacer(Modifier.height(CuiTokens.Space.s4))

        // The click pushes the URL itself before calling connect, because the LaunchedEffect above
        // only runs after recomposition and could still hold an older value. The button is enabled
        // only when not loading and the active entry has input: on tab 0 a server must be
        // explicitly selected, and on tab 1 text such as "  " keeps it disabled.
        Button(
            onClick = {
                viewModel.onServerUrlChange(effectiveUrl(tab, state, customText))
                viewModel.connect()
            },
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = CuiTokens.Size.fieldMax)
                .height(CuiTokens.Size.buttonHeight)
                // Stable test hook (the button label is localized).
                .testTag("connect_button"),
            enabled = !state.isLoading &&
                if (tab == 0) state.cloudSelectedUrl != null else customText.isNotBlank(),
        ) {
            // While loading, the spinner replaces the label, so the button keeps its size.
            if (state.isLoading) CircularProgressIndicator(modifier = Modifier.size(CuiTokens.Icon.md), strokeWidth = CuiTokens.Size.stroke)
            else Text(stringResource(R.string.btn_connect))
        }

        // Registration link. Cloud tab only.
        if (tab == 0) {
            // The registration link is added only while the cloud tab is selected.
            Spacer(Modifier.height(CuiTokens.Space.s4))
            // Any exception thrown by openUri, such as when no app can handle the link, is caught
            // and logged with the tag "NIMBUS" instead of crashing the screen.
            InviteHelper(
                isZh = isZh,
                onOpenRegister = { registerUrl ->
                    runCatching { uriHandler.openUri(registerUrl) }
                        .onFailure { Log.w("NIMBUS", "open register $registerUrl failed: ${it.message}") }
                },
            )
        }
    }

    // Quick language/theme toggles, top-right over the content.
    ServerQuickSettings(
        isDark = isDark,
        isZh = isZh,
        onSelectLanguage = { tag ->
            scope.launch {
                // The tag is "en" or "zh", as supplied by the toggle in ServerQuickSettings.
                applyLocale(viewModel, tag, activity)
            }
        },
        onToggleTheme = {
            // Explicit flip (not reset-to-system) so it works on any OS dark state.
            viewModel.setThemeMode(if (isDark) "light" else "dark")
        },
        // Top-right; clears the status bar.
        modifier = Modifier
            .align(Alignment.TopEnd)
            .statusBarsPadding()
            .padding(top = CuiTokens.Space.s2, end = CuiTokens.Space.s3),
    )
    }

    // The picker is declared after the Box, so it is composed on top of the whole screen while it
    // is open.
    if (cloudSiteOpen) {
        // Each server becomes one option. Its description joins region and URL with " · " and
        // skips null parts. For example, region null and URL "u" give "u", and when both are null
        // the description is null.
        CuiOptionPicker(
            title = stringResource(R.string.login_cloud_select_hint),
            options = state.cloudServers.map { s ->
                val desc = listOfNotNull(s.region, s.url).joinToString(" · ").ifEmpty { null }
                // The option value is the CloudServerInfo itself, which onSelect passes straight
                // to onCloudServerSelect.
                CuiOption(value = s, label = s.name, description = desc)
            },
            onSelect = {
                viewModel.onCloudServerSelect(it)
                cloudSiteOpen = false
            },
            onDismiss = { cloudSiteOpen = false },
            emptyText = stringResource(R.string.login_cloud_empty),
        )
    }
}

/**
 * Only trims the text and adds nothing else. For example, "  host:8080 " becomes "host:8080", and
 * blank input becomes an empty string.
 */
private fun resolvedUrl(customText: String): String = customText.trim()

/** Resolved URL for the current entry: cloud picker selection, or the trimmed custom field. */
private fun effectiveUrl(tab: Int, state: ServerState, customText: String): String =
    if (tab == 0) state.cloudSelectedUrl ?: state.cloudServers.firstOrNull()?.url.orEmpty()
    else resolvedUrl(customText)

/**
 * Helper text plus a tappable link that opens the public registration page.
 * The site follows the in-app language.
 */
@Composable
private fun InviteHelper(isZh: Boolean, onOpenRegister: (String) -> Unit) {
    // The registration site is chosen from the in-app language flag, not from the device locale.
    val base = if (isZh) "https://portal-cn.example" else "https://portal.example"
    val registerUrl = "$base/servers"
    Column(
        modifier = Modifier.fillMaxWidth().widthIn(max = CuiTokens.Size.fieldMax),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The spacer adds a small extra gap after the caller's spacer, which separates the link
        // block from the connect button.
        Spacer(Modifier.height(CuiTokens.Space.s2))
        Text(
            stringResource(R.string.server_register_helper),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
        )
        // The URL built above is handed to the caller, which opens it and handles any failure.
        TextButton(onClick = { onOpenRegister(registerUrl) }) {
            Text(
                stringResource(R.string.server_register_link),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
                textDecoration = TextDecoration.Underline,
            )
        }
    }
}

/**
 * Top-right quick toggles for the pre-login server screen: a compact pill holding a
 * language toggle and a theme icon. Placed via [modifier].
 */
@Composable
private fun ServerQuickSettings(
    isDark: Boolean,
    isZh: Boolean,
    onSelectLanguage: (String) -> Unit,
    onToggleTheme: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied before clip and background, so its alignment and padding
    // position the pill from the outside.
    Row(
        modifier = modifier.clip(RoundedCornerShape(CuiTokens.Radius.full))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = CuiTokens.Space.s1, vertical = CuiTokens.Size.pillV),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Language — tiny tappable toggle (zh ↔ en).
        Box(
            modifier = Modifier.clip(RoundedCornerShape(CuiTokens.Radius.full))
                .clickable { onSelectLanguage(if (isZh) "en" else "zh") }
                .padding(horizontal = CuiTokens.Size.langPadH, vertical = CuiTokens.Size.langPadV),
            contentAlignment = Alignment.Center,
        ) {
            // The label names the language the tap switches to. In Chinese it shows "EN", and
            // otherwise it shows "中".
            Text(
                if (isZh) "EN" else "中",
                color = MaterialTheme.colorScheme.primary,
                fontSize = CuiTokens.Type.itemTitle,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Theme — icon-only quiet button.
        Box(
            modifier = Modifier.clip(RoundedCornerShape(CuiTokens.Radius.full))
                .clickable { onToggleTheme() }
                .testTag("server_theme_toggle")
                .padding(horizontal = CuiTokens.Space.s2, vertical = CuiTokens.Space.s2),
            contentAlignment = Alignment.Center,
        ) {
            // The icon and its description show the mode a tap switches to, not the current mode.
            Icon(
                if (isDark) Icons.Filled.LightMode else Icons.Filled.DarkMode,
                contentDescription = if (isDark) "Switch to light" else "Switch to dark",
                modifier = Modifier.size(CuiTokens.Size.themeIcon),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Two-tab capsule switch: cloud / custom. */
@Composable
private fun CapsuleTabs(selected: Int, onSelect: (Int) -> Unit) {
    // Both the width cap and the rounded track match the other controls on the screen, so the tabs
    // line up with the field and the button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = CuiTokens.Size.fieldMax)
            .clip(RoundedCornerShape(CuiTokens.Radius.full))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(CuiTokens.Space.s1),
        horizontalArrangement = Arrangement.spacedBy(CuiTokens.Space.s1),
        verticalAlignment = Alignment.Top,
    ) {
        // tag maps each tab to a stable test hook.
        listOf(R.string.login_cloud_section to "server_cloud_tab", R.string.login_custom_section to "server_custom_tab")
            .forEachIndexed { i, (labelRes, tag) ->
            val isSel = selected == i
            // weight(1f) gives both tabs equal width. Only the selected tab gets a filled primary
            // background, and the other stays transparent over the track.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(CuiTokens.Radius.full))
                    .background(if (isSel) MaterialTheme.colorScheme.primary else Color.Transparent)
                    .clickable { onSelect(i) }
                    .testTag(tag)
                    .padding(vertical = CuiTokens.Size.tabPadV),
                contentAlignment = Alignment.Center,
            ) {
                // The text colour is onPrimary on the selected tab so it stays readable against
                // the primary fill.
                Text(
                    stringResource(labelRes),
                    color = if (isSel) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = CuiTokens.Type.body,
                    fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/** Cloud entry: loading indicator / error+retry / empty / a tappable selector that opens the option picker. */
@Composable
private fun CloudServerPicker(
    state: ServerState,
    selectedCloud: CloudServerInfo?,
    onOpen: () -> Unit,
    onRetry: () -> Unit,
) {
    // The branch order sets priority: loading wins over an error, and an error wins over an empty
    // list. A retry therefore shows the spinner even while cloudError still holds the previous
    // failure.
    when {
        state.cloudLoading -> {
            Row(
                modifier = Modifier.fillMaxWidth().widthIn(max = CuiTokens.Size.fieldMax),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(CuiTokens.Icon.md), strokeWidth = CuiTokens.Size.stroke)
                Spacer(Modifier.width(CuiTokens.Space.s3))
                Text(
                    stringResource(R.string.login_cloud_loading),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // On failure, only the message and a retry button are shown. onRetry calls
        // loadCloudServers.
        state.cloudError != null -> {
            Column(
                modifier = Modifier.fillMaxWidth().widthIn(max = CuiTokens.Size.fieldMax),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.login_cloud_load_failed), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = onRetry) { Text(stringResource(R.string.login_cloud_retry)) }
            }
        }
        // This branch is reached only when loading is finished, no error is set and the list is
        // empty.
        state.cloudServers.isEmpty() -> {
            Text(
                stringResource(R.string.login_cloud_empty),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth().widthIn(max = CuiTokens.Size.fieldMax),
            )
        }
        else -> {
            // The same hint text is used as the placeholder and as the dropdown icon's content
            // description.
            val hint = stringResource(R.string.login_cloud_select_hint)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = CuiTokens.Size.fieldMax)
                    .clip(ServerInputShape)
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable { onOpen() }
                    .padding(horizontal = CuiTokens.Space.s4, vertical = CuiTokens.Size.fieldPadV)
                    .testTag("server_cloud_picker"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    // With no selection, the hint appears in the muted variant color, so it reads
                    // as a placeholder.
                    Text(
                        text = selectedCloud?.name ?: hint,
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (selectedCloud != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                    // A second line appears only when the selected server has a URL. The null
                    // check lets the smart cast below use selectedCloud.url directly.
                    if (selectedCloud?.url != null) {
                        Text(selectedCloud.url, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                    }
                }
                // The arrow is decorative, and the whole row handles the tap through onOpen.
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = hint, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
