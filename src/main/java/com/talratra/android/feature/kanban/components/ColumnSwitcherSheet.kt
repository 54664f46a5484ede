/*
 * Shows a modal bottom sheet that lists board columns so the user can jump to another one. Each
 * row shows an optional tinted icon, the column name and its task count. The current column is
 * highlighted with the theme's primary colour. Tapping a row reports the chosen column id through
 * onSelect, but only when it differs from the current one, and then always asks the caller to
 * close the sheet. Colours come from one of two Cui palettes, chosen by checking which one the
 * active theme surface matches.
 */
package com.talratra.android.feature.kanban.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.talratra.android.R
import com.talratra.android.core.theme.CuiDark
import com.talratra.android.core.theme.CuiLight
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.theme.parseHexColor
import com.talratra.android.core.ui.components.MaterialIconMapper
import com.talratra.android.data.kanban.BoardColumn

/**
 * Rows appear in the order of columns, and counts are looked up by columnId in taskCounts. A row
 * is highlighted when its columnId equals currentColumnId, so a null currentColumnId only matches
 * a row whose id is also null.
 */
@Composable
fun ColumnSwitcherSheet(
    columns: List<BoardColumn>,
    taskCounts: Map<String, Int>,
    currentColumnId: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Dark mode is inferred by comparing the theme surface colour with the dark menu colour. Any
    // other surface, such as a custom theme, falls back to the light palette for all four colours
    // below.
    val isDark = MaterialTheme.colorScheme.surface == CuiDark.bgMenu
    val bgMenu = if (isDark) CuiDark.bgMenu else CuiLight.bgMenu
    val border = if (isDark) CuiDark.border else CuiLight.border
    val text = if (isDark) CuiDark.text else CuiLight.text
    val textGrey = if (isDark) CuiDark.textGrey else CuiLight.textGrey
    // The accent is taken from the theme's primary colour rather than the Cui palettes, so it
    // follows the theme in both modes.
    val accent = MaterialTheme.colorScheme.primary

    // The sheet opens straight to full height instead of stopping at a half-expanded state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The scrim is darker in dark mode (scrim40) than in light mode (scrim20).
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(
            topStart = CuiTokens.Radius.lg,
            topEnd = CuiTokens.Radius.lg,
        ),
        containerColor = bgMenu,
        contentColor = text,
        tonalElevation = CuiTokens.Elevation.flat,
        scrimColor = if (isDark) CuiTokens.Color.scrim40(isDark) else CuiTokens.Color.scrim20(isDark),
    ) {
        // The height is capped at sheetList, so a long column list scrolls inside the inner Column
        // instead of making the sheet taller.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = CuiTokens.Size.sheetList)
                .padding(bottom = CuiTokens.Space.s6)
                .testTag("board_column_picker"),
        ) {
            Text(
                text = stringResource(R.string.kanban_switch_column_title),
                modifier = Modifier.padding(horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Space.s3),
                color = text,
                fontSize = CuiTokens.Type.sectionTitle,
                fontWeight = FontWeight.SemiBold,
            )
            // The divider separates the fixed title from the scrolling rows below it.
            Divider(color = border, thickness = CuiTokens.Line.regular)

            // Only the rows scroll, while the title and divider stay in place.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                columns.forEach { column ->
                    val isCurrent = column.columnId == currentColumnId
                    // The parsed colour may be null, for example when the stored hex can't be
                    // read. In that case the icon tint falls back to textGrey.
                    val columnColor = parseHexColor(column.color)
                    // The icon is null when the column has no icon name, and the row then starts
                    // directly with its name.
                    val columnIcon = column.icon?.let(MaterialIconMapper::icon)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = CuiTokens.Size.rowMin)
                            .clip(RoundedCornerShape(CuiTokens.Radius.md))
                            .background(if (isCurrent) accent.copy(alpha = 0.08f) else Color.Transparent)
                            .clickable {
                                // Tapping the current column skips onSelect and only dismisses.
                                // For any other column, onSelect runs before onDismiss.
                                if (!isCurrent) onSelect(column.columnId)
                                onDismiss()
                            }
                            .padding(horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Space.s2)
                            .testTag("board_column_picker_row"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The spacer sits inside this check, so rows without an icon have no
                        // leading gap.
                        if (columnIcon != null) {
                            Icon(
                                imageVector = columnIcon,
                                contentDescription = null,
                                modifier = Modifier.size(CuiTokens.Icon.sm),
                                tint = columnColor ?: textGrey,
                            )
                            Spacer(Modifier.width(CuiTokens.Space.s2))
                        }
                        // weight(1f) gives the name all the remaining width, which pushes the
                        // count to the row's end. Long names are cut to one line with an ellipsis.
                        Text(
                            text = column.name,
                            modifier = Modifier.weight(1f),
                            color = if (isCurrent) accent else text,
                            fontSize = CuiTokens.Type.itemTitle,
                            fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // A column with no entry in taskCounts shows "0". For example, if a
                        // column's id is missing from the map, its row displays 0 instead of
                        // failing.
                        Text(
                            text = (taskCounts[column.columnId] ?: 0).toString(),
                            modifier = Modifier.padding(start = CuiTokens.Space.s2),
                            color = textGrey,
                            fontSize = CuiTokens.Type.meta,
                        )
                    }
                }
            }
        }
    }
}
