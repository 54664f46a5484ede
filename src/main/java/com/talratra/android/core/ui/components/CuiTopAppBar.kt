/*
 * Draws a fixed-height header bar below the status-bar inset, with a bottom divider under it.
 * Inside one Box it stacks three layers: a full-width centered title (plain text or caller
 * content), an optional back button at the start edge and a row of caller actions at the end edge.
 * CuiHeaderAction is a press-animated icon button for that actions slot. It shares the
 * file-private size tokens and the back button's shrink-on-press pattern.
 */
package com.talratra.android.core.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.talratra.android.R
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.theme.chatboxColors

/**
 * Compact centered top header with divider, safe-area aware. Title is simple
 * centered text; optional custom content can replace it.
 * [onTitleClick] makes the title clickable; it is null by default
 * (non-clickable centered title).
 */

private val CuiTopAppBarHeight = CuiTokens.Size.topBarHeight
/**
 * Uses the same token as the back button, so header actions and back get equal touch boxes.
 */
private val CuiTopAppBarActionSize = CuiTokens.Size.topBarBtn
private val CuiTopAppBarIconSize = CuiTokens.Icon.md
private val CuiTopAppBarTitleSize = CuiTokens.Type.pageTitle
private val CuiTopAppBarLeadingSize = CuiTokens.Size.topBarBtn
private val CuiTopAppBarLeadingIconSize = CuiTokens.Size.topBarBackIcon
/**
 * Applied only to the back button's start side; the actions row sits flush against the end edge.
 */
private val CuiTopAppBarEdgePadding = CuiTokens.Space.s1

@Composable
fun CuiTopAppBar(
    title: String? = null,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    onTitleClick: (() -> Unit)? = null,
    titleColor: Color = chatboxColors().headerText,
    titleContent: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    backTestTag: String? = null,
) {
    val colors = chatboxColors()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.bgHeader),
    ) {
        // Box overlays its children: later ones are drawn above the full-width title and are
        // hit-tested before it, so back and action taps are not taken by a clickable title.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(CuiTopAppBarHeight),
        ) {
            // Custom content replaces the text title entirely; in this branch title and
            // onTitleClick are ignored.
            if (titleContent != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center),
                    contentAlignment = Alignment.Center,
                ) {
                    titleContent()
                }
            } else {
                val titleInteractionSource = remember { MutableInteractionSource() }
                val titleModifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center)
                    .let { base ->
                        if (onTitleClick != null) {
                            // The click area is the whole bar width, so a tap anywhere not covered
                            // by back or actions fires onTitleClick; indication null means no
                            // ripple.
                            base.clickable(
                                interactionSource = titleInteractionSource,
                                indication = null,
                                onClick = onTitleClick,
                            )
                        } else base
                    }
                // A null title renders as an empty string; only fontSize is overridden, the rest
                // of titleLarge is kept, and long titles are cut to one ellipsized line.
                Text(
                    text = title.orEmpty(),
                    modifier = titleModifier,
                    style = MaterialTheme.typography.titleLarge.copy(fontSize = CuiTopAppBarTitleSize),
                    color = titleColor,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // The back button exists only when onBack is supplied; otherwise the start edge stays
            // empty.
            if (onBack != null) {
                val interactionSource = remember { MutableInteractionSource() }
                val isPressed by interactionSource.collectIsPressedAsState()
                // While pressed the target is 0.85, so a box of size S is drawn at 0.85·S and
                // springs back to S on release.
                val backScale by animateFloatAsState(
                    targetValue = if (isPressed) .85f else 1f,
                    label = "backPress",
                )
                // Padding comes before size, so the size is the inner box. graphicsLayer scales
                // only the drawing, so the clickable hit area keeps full size during the press
                // animation.
                val backModifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = CuiTopAppBarEdgePadding)
                    .size(CuiTopAppBarLeadingSize)
                    .graphicsLayer { scaleX = backScale; scaleY = backScale }
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onBack,
                    )
                // The test tag is added only when backTestTag is non-null, leaving the modifier
                // unchanged otherwise.
                Box(
                    modifier = backTestTag?.let { backModifier.testTag(it) } ?: backModifier,
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is tinted with titleColor so it matches the title text.
                    Icon(
                        imageVector = Icons.Filled.KeyboardArrowLeft,
                        contentDescription = stringResource(R.string.btn_back),
                        modifier = Modifier.size(CuiTopAppBarLeadingIconSize),
                        tint = titleColor,
                    )
                }
            }

            // The row wraps its content and is pinned to the end, so actions appear left to right
            // in the order the caller emits them.
            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                actions()
            }
        }
        // Drawn after the status-bar-padded box, so the line spans the full width beneath the bar.
        Divider(
            thickness = CuiTokens.Line.regular,
            color = colors.borderLight,
        )
    }
}

/**
 * Icon button with the same 0.85 press scale as the back button: the icon is sized by the icon
 * token inside a topBarBtn box, with no ripple.
 */
@Composable
fun CuiHeaderAction(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    tint: Color = chatboxColors().headerText,
    tag: String? = null,
) {
    // Each call remembers its own source, so pressing one action scales only that action.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) .85f else 1f,
        label = "actionPress",
    )
    val baseModifier = Modifier
        .size(CuiTopAppBarActionSize)
        .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        )
    Box(
        modifier = tag?.let { baseModifier.testTag(it) } ?: baseModifier,
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(CuiTopAppBarIconSize),
            tint = tint,
        )
    }
}
