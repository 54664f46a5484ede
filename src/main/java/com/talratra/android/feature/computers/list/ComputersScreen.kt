/*
 * Shows the computers held in the view model's state as a list of tappable cards, or else a
 * spinner, an error text or an empty message. ComputersScreen collects the state, works out dark
 * or light from the theme surface colour, and passes that flag to each ComputerCard so the screen
 * and its cards draw from the same palette. A tap on a card sends that box's id to onDetail.
 */
package com.talratra.android.feature.computers.list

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
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.ui.WindowSizeClass
import com.talratra.android.core.ui.components.CuiTopAppBar
import com.talratra.android.data.computers.BoxInfo

/**
 * onBack is handed to the top bar unchanged, so a null stays null. The view model comes from Hilt
 * unless a caller passes one in.
 */
@Composable
fun ComputersScreen(
    windowSizeClass: WindowSizeClass,
    onDetail: (String) -> Unit = {},
    onBack: (() -> Unit)? = null,
    viewModel: ComputersViewModel = hiltViewModel(),
) {
    // collectAsState turns the view model's state flow into Compose state, so the screen
    // recomposes each time a new state is emitted.
    val state by viewModel.state.collectAsState()
    // The dark theme is recognised by its surface colour.
    val isDark = MaterialTheme.colorScheme.surface == CuiDark.bgMenu

    // The background is picked with the same flag that decides the card colours below, so both
    // always follow one palette.
    val bgContent = if (isDark) CuiDark.neoBgContent else CuiLight.neoBgContent

    Scaffold(
        topBar = {
            CuiTopAppBar(
                title = stringResource(R.string.title_computers),
                onBack = onBack,
            )
        },
        containerColor = bgContent,
        contentWindowInsets = WindowInsets.statusBars.only(WindowInsetsSides.Top),
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = if (state.isLoading) Alignment.Center else Alignment.TopCenter,
        ) {
            // The branches are tried in order, so loading wins over an error and an error wins
            // over an empty list. For example, with isLoading true and error set, only the spinner
            // shows. The empty message appears only when nothing is loading and there is no error.
            when {
                state.isLoading -> CircularProgressIndicator()

                // The delegated state cannot be smart cast, so the elvis operator is there only to
                // give Text a non-null String.
                state.error != null -> Text(
                    text     = state.error ?: "",
                    color    = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(CuiTokens.Space.s8),
                )

                // The column fills the whole box, so the message sits in the centre even though
                // the box aligns its content to TopCenter when it is not loading.
                state.items.isEmpty() -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text  = stringResource(R.string.empty_computers),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.padding(horizontal = CuiTokens.Space.s3, vertical = CuiTokens.Space.s2),
                    ) {
                        // No key is given, so items are tracked by their position in the list.
                        // Each card's click sends that box's id to onDetail.
                        items(state.items) { box ->
                            ComputerCard(box, isDark) { onDetail(box.id) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one box as a card. It uses the isDark flag from the caller instead of reading the theme
 * again.
 */
@Composable
private fun ComputerCard(box: BoxInfo, isDark: Boolean, onClick: () -> Unit) {
    val cardBg        = if (isDark) CuiDark.neoBgCard      else CuiLight.neoBgCard
    val textPrimary   = if (isDark) CuiDark.neoTextPrimary else CuiLight.neoTextPrimary
    val textSecondary = if (isDark) CuiDark.neoTextSecondary else CuiLight.neoTextSecondary

    // Only the exact strings "running" and "creating" get their own colour. Any other status, or a
    // different case such as "Running", is shown in the muted colour.
    val statusColor = when (box.status) {
        "running"  -> CuiTokens.Color.success(isDark)
        "creating" -> CuiTokens.Color.warning(isDark)
        else       -> CuiTokens.Color.stateMuted(isDark)
    }

    Card(
        modifier = Modifier
            .padding(vertical = CuiTokens.Space.s1)
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape     = RoundedCornerShape(CuiTokens.Radius.sm),
        colors    = CardDefaults.cardColors(containerColor = cardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = CuiTokens.Elevation.flat),
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = CuiTokens.Size.rowPad,
                vertical   = CuiTokens.Space.s3,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank display name falls back to the id, so a name made only of spaces
                    // still leaves the card with a visible title.
                    Text(
                        text       = box.displayName.ifBlank { box.id },
                        color      = textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style      = MaterialTheme.typography.titleSmall,
                    )
                    Spacer(Modifier.width(CuiTokens.Space.s2))
                    Surface(
                        shape = RoundedCornerShape(CuiTokens.Radius.xs1),
                        color = statusColor.copy(alpha = 0.15f),
                    ) {
                        Text(
                            text     = box.status,
                            style = MaterialTheme.typography.labelSmall,
                            color    = statusColor,
                            modifier = Modifier.padding(horizontal = CuiTokens.Space.s2, vertical = CuiTokens.Size.tagPadV),
                        )
                    }
                }
                Spacer(Modifier.height(CuiTokens.Space.s1))
                // The line joins OS/arch, the CPU count and the image, with two spaces between
                // them. For example, os "a", arch "b", numCpu 4 and image "c" give "a/b  4 CPU
                // c". With neither system nor image set, the string is empty.
                val info = buildString {
                    box.system?.let { sys ->
                        append("${sys.os}/${sys.arch}")
                        val details = buildList {
                            add("${sys.numCpu} CPU")
                        }
                        // Detail entries are joined with " · " and placed after the OS/arch part.
                        if (details.isNotEmpty()) append("  ${details.joinToString(" · ")}")
                    }
                    box.image?.let { append("  $it") }
                }
                // maxLines keeps the info to one line, so a long image name is cut off instead of
                // making the card taller.
                Text(
                    text     = info,
                    color    = textSecondary,
                    style    = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
        }
    }
}
