/*
 * Shows a modal bottom sheet with a title, a divider and either an empty-state message or a
 * scrollable list of options, each reporting its value to onSelect when tapped. The caller owns
 * the selection: each CuiOption carries its own selected and enabled flags, and the picker only
 * renders them and forwards clicks. Colors come from either the dark or light Cui palette, chosen
 * by matching the theme's surface color. Next to the list, a custom scrollbar is computed from the
 * scroll state and from the viewport height measured after layout.
 */
package com.talratra.android.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens

/**
 * 底部选项拾取菜单——可复用的选择菜单。
 * 底部弹出的可选中选项表：标题 + 选项列表；选中项用品牌色底色/对勾高亮，禁用项不可点。
 * [options] 为空时展示空态（[emptyText]）。[modifier] 作用于内容列。
 */
@Composable
fun <T> CuiOptionPicker(
    title: String,
    options: List<CuiOption<T>>,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
    emptyText: String? = null,
    modifier: Modifier = Modifier,
    dismissOnSelect: Boolean = true,
    optionRowTag: String? = null,
) {
    // Dark mode is inferred rather than passed in: only a surface exactly equal to CuiDark.bgMenu
    // selects the dark palette, and any other surface falls back to the light values.
    val isDark = MaterialTheme.colorScheme.surface == CuiDark.bgMenu
    val bgMenu = if (isDark) CuiDark.bgMenu else CuiLight.bgMenu
    val borderColor = if (isDark) CuiDark.border else CuiLight.border
    val textColor = if (isDark) CuiDark.text else CuiLight.text
    val textGrey = if (isDark) CuiDark.textGrey else CuiLight.textGrey
    val accent = MaterialTheme.colorScheme.primary
    // Track and thumb are derived from the grey text color with different alphas, so the scrollbar
    // follows whichever palette was picked.
    val scrollbarTrack = textGrey.copy(alpha = 0.12f)
    val scrollbarThumb = textGrey.copy(alpha = 0.35f)
    // With skipPartiallyExpanded set, the sheet opens straight to its full height instead of
    // stopping at a half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The sheet stays up as long as this composable is in composition, so onDismiss is where the
    // caller stops composing it, both for scrim taps and back gestures and for the dismissOnSelect
    // path below.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = CuiTokens.Radius.lg, topEnd = CuiTokens.Radius.lg),
        containerColor = bgMenu,
        contentColor = textColor,
        tonalElevation = CuiTokens.Elevation.flat, // 扁平样式
        scrimColor = if (isDark) CuiTokens.Color.scrim50() else CuiTokens.Color.scrim35(),
    ) {
        Column(modifier.fillMaxWidth().padding(bottom = CuiTokens.Space.s6)) {
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Size.rowPad),
                color = textColor,
                fontSize = CuiTokens.Type.itemTitle,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Divider(thickness = CuiTokens.Line.regular, color = borderColor)

            if (options.isEmpty()) {
                // When emptyText is null, orEmpty renders an empty string, so the padded area
                // still occupies space under the divider.
                Text(
                    text = emptyText.orEmpty(),
                    modifier = Modifier.padding(horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Space.s4),
                    color = textGrey,
                    fontSize = CuiTokens.Type.body,
                )
            } else {
                val scrollState = rememberScrollState()
                // The viewport height starts at 0 and is only filled in by onSizeChanged after the
                // first layout, so no scrollbar appears on the first frame.
                val viewportH = remember { mutableIntStateOf(0) }
                val density = LocalDensity.current
                // 滚动条：按视口/内容高度比例计算滑块高度与偏移（像素）
                val totalH = viewportH.intValue + scrollState.maxValue
                val scrollable = viewportH.intValue > 0 && totalH > viewportH.intValue
                // The thumb takes the viewport's share of the content, with a floor of 32 px. For
                // example, a 400 px viewport and 600 px of overflow give 400 * 400 / 1000 = 160
                // px.
                val thumbHPx = if (scrollable) {
                    (viewportH.intValue.toFloat() * viewportH.intValue / totalH).coerceAtLeast(32f)
                } else 0f
                // The thumb moves through the space left below it in proportion to scroll
                // progress: with the numbers above, a scroll value of 300 gives 300 / 600 * (400 -
                // 160) = 120 px. The maxValue check prevents division by zero.
                val thumbYPx = if (scrollable && scrollState.maxValue > 0) {
                    scrollState.value.toFloat() / scrollState.maxValue * (viewportH.intValue - thumbHPx)
                } else 0f
                // Offset and height modifiers take Dp, so the pixel results are converted with the
                // current density.
                val thumbY = with(density) { thumbYPx.toDp() }
                val thumbH = with(density) { thumbHPx.toDp() }

                // The row is capped at pickerMax. Because the column inside scrolls, the height
                // reported here is the visible viewport, not the content height.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = CuiTokens.Size.pickerMax)
                        .onSizeChanged { viewportH.intValue = it.height },
                ) {
                    // weight(1f) lets the list take all the width the scrollbar column does not
                    // use.
                    Column(Modifier.weight(1f).verticalScroll(scrollState)) {
                        // Only the previous header is remembered. Options without a group leave it
                        // unchanged, so groups A, null, A show one header, while A, B, A show the
                        // A header twice.
                        var lastGroup: String? = null
                        options.forEach { option ->
                            // 分组标题：同组内只渲染一次，弱化样式
                            option.group?.let { g ->
                                if (g != lastGroup) {
                                    lastGroup = g
                                    Text(
                                        text = g,
                                        modifier = Modifier.fillMaxWidth()
                                            .padding(horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Space.s2),
                                        color = textGrey,
                                        fontSize = CuiTokens.Type.meta,
                                        fontWeight = FontWeight.Medium,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                            // Clip comes before background so the selected tint has rounded
                            // corners, and clickable comes before padding so the padded area also
                            // responds to taps.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = CuiTokens.Size.rowMin)
                                    .clip(RoundedCornerShape(CuiTokens.Radius.sm))
                                    .background(if (option.selected) accent.copy(alpha = 0.08f) else Color.Transparent)
                                    .clickable(
                                        enabled = option.enabled,
                                        onClick = {
                                            onSelect(option.value)
                                            if (dismissOnSelect) {
                                                // onSelect always runs first, so the caller sees the
                                                // chosen value before the dismiss request.
                                                onDismiss()
                                            }
                                        },
                                    )
                                    .padding(horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Size.fieldPadV)
                                    .let { if (optionRowTag != null) it.testTag(optionRowTag) else it }
                                    // 选项行：按钮语义 + 读出选中/禁用
                                    .semantics {
                                        // Marking the row as a button with selected and disabled
                                        // states lets screen readers announce its state, since
                                        // neither icon has a content description.
                                        role = Role.Button
                                        selected = option.selected
                                        if (!option.enabled) disabled()
                                    },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A leading icon is tinted with the accent color only when its
                                // option is selected. The spacer is added only together with the
                                // icon, so label alignment changes for rows without one.
                                option.icon?.let { icon ->
                                    Icon(
                                        imageVector = icon,
                                        contentDescription = null,
                                        modifier = Modifier.size(CuiTokens.Icon.md),
                                        tint = if (option.selected) accent else textGrey,
                                    )
                                    Spacer(Modifier.width(CuiTokens.Size.hug))
                                }
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        text = option.label,
                                        color = if (option.selected) accent else textColor,
                                        fontSize = CuiTokens.Type.itemTitle,
                                        fontWeight = if (option.selected) FontWeight.SemiBold else FontWeight.Normal,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // The description is a second single-line text under the label
                                    // and is omitted when null.
                                    option.description?.let {
                                        Text(it, color = textGrey, fontSize = CuiTokens.Type.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                                // The check mark follows each option's own flag, so several
                                // options marked selected would all show one.
                                if (option.selected) {
                                    Icon(
                                        imageVector = Icons.Filled.Check,
                                        contentDescription = null,
                                        modifier = Modifier.size(CuiTokens.Size.iconAction),
                                        tint = accent,
                                    )
                                }
                            }
                        }
                    }
                    // The scrollbar has no pointer handling; it only mirrors scrollState and is
                    // not composed when the content fits.
                    if (scrollable) {
                        Box(
                            modifier = Modifier
                                .width(CuiTokens.Space.s3)
                                .fillMaxHeight()
                                .align(Alignment.CenterVertically),
                        ) {
                            Box(
                                Modifier.fillMaxSize()
                                    .clip(RoundedCornerShape(CuiTokens.Radius.sm))
                                    .background(scrollbarTrack),
                            )
                            // The thumb is pinned to the top of the track and pushed down by the
                            // computed offset, so its position tracks scrollState.value on every
                            // recomposition.
                            Box(
                                Modifier.width(CuiTokens.Size.scrollThumb)
                                    .align(Alignment.TopCenter)
                                    .offset(y = thumbY)
                                    .height(thumbH)
                                    .clip(RoundedCornerShape(CuiTokens.Radius.xs))
                                    .background(scrollbarThumb),
                            )
                        }
                    }
                }
            }
        }
    }
}
