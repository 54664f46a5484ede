/*
 * Shows a modal bottom sheet that either lists boards to switch between or shows a form for
 * creating a board, with one local flag, showCreate, deciding which of the two views is composed.
 * The theme colours are worked out once at the top, by comparing the surface colour with the dark
 * menu background, and handed down as plain parameters to both views and to the badge. In the list
 * view, tapping a row calls onSwitch only for a board other than the current one, then onDismiss;
 * the add row just flips the flag. The create view keeps the name, icon and colour in its own
 * remembered state, starting with the first preset of each, and its button reports the trimmed
 * name, icon key and hex string through onCreate before calling onDismiss. Icon keys go through
 * MaterialIconMapper and colour strings through parseHexColor, and each has a fallback when
 * nothing comes back.
 */
package com.talratra.android.feature.kanban.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.talratra.android.data.kanban.BoardSummary

/**
 * Icon keys offered in the create grid, each resolved through MaterialIconMapper.icon; a key that
 * maps to null gets no cell but can still be the default iconKey, because first() is used without
 * any check. Twelve entries chunked by six give two full rows.
 */
private val BOARD_PRESET_ICONS = listOf(
    "work", "rocket_launch", "support_agent", "query_stats",
    "edit_note", "code", "campaign", "science",
    "shopping_cart", "school", "analytics", "palette",
)

/**
 * Colour swatches as hex strings, parsed with parseHexColor for display only; onCreate receives
 * the raw string, so a string that fails to parse still draws (in gray) and can still be sent.
 * Twelve entries chunked by six give two rows.
 */
private val BOARD_PRESET_COLORS = listOf(
    "#6366F1", "#3B82F6", "#22C55E", "#F59E0B",
    "#EF4444", "#EC4899", "#8B5CF6", "#06B6D4",
    "#F97316", "#14B8A6", "#64748B", "#A855F7",
)

/**
 * 切换/创建看板 BottomSheet
 *
 * 两种视图：
 * - 列表视图：所有看板 + 当前看板 Check 标记 + 新建入口
 * - 创建视图：由 [showCreate] 切换，复用同一 Sheet；返回键回到列表视图
 *
 * 视图内切换，不嵌套 Sheet。
 *
 * 创建语义：
 * - 图标/颜色：从 [BOARD_PRESET_ICONS]/[BOARD_PRESET_COLORS] 预设中挑选，默认选首项；
 *   选定值经 [onCreate] 回调交给调用方处理。
 * - 列表条目左侧显示图标 + 名称；当前看板带 Current 徽章。
 *
 * 测试标签：
 * - 切换列表外层 Column：`board_picker_sheet`
 * - 每个看板行：`board_picker_row`
 * - 新建入口：`board_picker_add`
 * - 创建视图：`board_create_sheet` / `board_create_btn` / `board_create_name_input` /
 *   `board_create_icon_grid` / `board_create_color_grid`
 *
 * @param boards 可切换看板列表
 * @param currentBoardId 当前看板 ID
 * @param onCreate 创建看板回调（name, iconKey, colorHex）
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoardSwitcherSheet(
    boards: List<BoardSummary>,
    currentBoardId: String,
    onCreate: (name: String, icon: String, color: String) -> Unit,
    onSwitch: (boardId: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // 以 surface 是否等于暗色菜单背景判断当前是否暗色主题
    val isDark = MaterialTheme.colorScheme.surface == CuiDark.bgMenu
    // Any theme whose surface is not exactly CuiDark.bgMenu falls into the light palette here, so
    // these four colours and isDark always agree with each other.
    val bgMenu = if (isDark) CuiDark.bgMenu else CuiLight.bgMenu
    val border = if (isDark) CuiDark.border else CuiLight.border
    val text = if (isDark) CuiDark.text else CuiLight.text
    val textGrey = if (isDark) CuiDark.textGrey else CuiLight.textGrey
    // Unlike the four values above, primary comes straight from the active colour scheme in both
    // themes.
    val primary = MaterialTheme.colorScheme.primary

    // The flag lives here rather than in a child, so flipping it swaps which child is composed;
    // CreateBoardView then leaves composition and its remembered name and picks are dropped, and
    // reopening it starts empty with the first presets again.
    var showCreate by remember { mutableStateOf(false) }
    // Skipping the partial state makes the sheet open straight to full height, with no half-height
    // stop between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // A swipe or scrim tap goes straight to onDismiss. Both views also call onDismiss after a
    // switch or a create, and nothing here hides the sheet on its own, so it stays until the
    // caller stops composing it. The scrim token differs by theme.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(
            topStart = CuiTokens.Radius.lg, topEnd = CuiTokens.Radius.lg,
        ),
        containerColor = bgMenu,
        contentColor = text,
        tonalElevation = CuiTokens.Elevation.flat,
        scrimColor = if (isDark) CuiTokens.Color.scrim40(isDark) else CuiTokens.Color.scrim20(isDark),
    ) {
        // Both views render inside the same sheet content, so moving to the form swaps the content
        // in place rather than opening a second sheet.
        if (showCreate) {
            CreateBoardView(
                isDark = isDark, bgMenu = bgMenu, border = border,
                text = text, textGrey = textGrey, primary = primary,
                onBack = { showCreate = false },
                onCreate = onCreate,
                onDismiss = onDismiss,
            )
        } else {
            // onAdd only changes local state; no callback reaches the caller when the user moves
            // to the form.
            BoardListView(
                boards = boards,
                currentBoardId = currentBoardId,
                isDark = isDark, bgMenu = bgMenu, border = border,
                text = text, textGrey = textGrey, primary = primary,
                onAdd = { showCreate = true },
                onSwitch = onSwitch,
                onDismiss = onDismiss,
            )
        }
    }
}

/** 列表视图：所有看板 + 当前看板 Check 标记 + 新建入口 */
@Composable
private fun BoardListView(
    boards: List<BoardSummary>,
    currentBoardId: String,
    isDark: Boolean, bgMenu: Color, border: Color,
    text: Color, textGrey: Color, primary: Color,
    onAdd: () -> Unit,
    onSwitch: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The outer cap is sheetList. The inner list uses weight(1f, fill = false), so when it is
    // short it shrinks to fit its content, and when it is long it takes the leftover height and
    // scrolls, which keeps the title and the add row visible.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = CuiTokens.Size.sheetList)
            .padding(bottom = CuiTokens.Space.s6)
            .testTag("board_picker_sheet"),
    ) {
        // The title and the divider below it sit outside the scrolling column, so they stay fixed
        // while the board list scrolls.
        Text(
            text = stringResource(R.string.kanban_switcher_title),
            modifier = Modifier.padding(
                horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Space.s3,
            ),
            color = text,
            fontSize = CuiTokens.Type.sectionTitle,
            fontWeight = FontWeight.SemiBold,
        )

        Divider(thickness = CuiTokens.Line.regular, color = border)

        // 看板列表（可纵向滚动）
        Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            // One row per board, in the order given, with no sorting or removal of duplicates. If
            // currentBoardId matches no board, no row is highlighted; if several boards share that
            // id, each of them is.
            boards.forEach { board ->
                val isCurrent = board.boardId == currentBoardId
                // Either lookup can give null. A null colour makes the icon tint fall back to
                // textGrey, and a null vector drops the icon and its spacer altogether.
                val boardColor = parseHexColor(board.color)
                val boardIconVector = MaterialIconMapper.icon(board.icon)
                // Clip comes before background and clickable, so both the highlight and the ripple
                // follow the rounded corners; padding comes after clickable, so the padded area is
                // part of the touch target. Tapping the current row skips onSwitch but still
                // closes the sheet.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = CuiTokens.Size.rowMin)
                        .clip(RoundedCornerShape(CuiTokens.Radius.md))
                        .background(
                            if (isCurrent) primary.copy(alpha = 0.08f) else Color.Transparent,
                        )
                        .clickable(onClick = {
                            if (!isCurrent) onSwitch(board.boardId)
                            onDismiss()
                        })
                        .padding(
                            horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Space.s2,
                        )
                        .testTag("board_picker_row"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 看板图标（经 MaterialIconMapper 映射，映射不到则不显示）
                    if (boardIconVector != null) {
                        // The icon takes the board's own colour when it parses, so board icons
                        // show in their chosen colours rather than the theme's.
                        Icon(
                            imageVector = boardIconVector,
                            contentDescription = null,
                            modifier = Modifier.size(CuiTokens.Icon.md),
                            tint = (boardColor ?: textGrey),
                        )
                        // The spacer is inside the null check, so a board without a mappable icon
                        // has its name start right at the row padding, with no gap.
                        Spacer(Modifier.width(CuiTokens.Space.s2))
                    }

                    // A name that is empty or only whitespace shows kanban_untitled instead.
                    // weight(1f) gives the name all the leftover width, which pushes the badge and
                    // the check to the right edge and lets long names end in an ellipsis.
                    Text(
                        text = board.name.ifBlank { stringResource(R.string.kanban_untitled) },
                        modifier = Modifier.weight(1f),
                        color = if (isCurrent) primary else text,
                        fontSize = CuiTokens.Type.itemTitle,
                        fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,  // 长名称省略号，不折行
                    )

                    // The current row gets both the text badge and a check in primary, on top of
                    // its tinted background and bold name.
                    if (isCurrent) {
                        CurrentBadge(isDark = isDark, textGrey = textGrey)
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = CuiTokens.Space.s2)
                                .size(CuiTokens.Icon.sm),
                            tint = primary,
                        )
                    }
                }
            }
        }

        // This divider and the add row below it sit outside the scrolling list, so the add entry
        // stays reachable however many boards there are.
        Divider(thickness = CuiTokens.Line.regular, color = border)

        // 新建看板入口
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(CuiTokens.Radius.md))
                .clickable(onClick = onAdd)
                .padding(
                    horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Space.s3,
                )
                .testTag("board_picker_add"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The add row is coloured with primary in both themes, unlike board rows, whose
            // colours come from the board or from text.
            Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(CuiTokens.Icon.md), tint = primary)
            Spacer(Modifier.width(CuiTokens.Space.s2))
            Text(
                text = stringResource(R.string.kanban_new_board),
                color = primary,
                fontSize = CuiTokens.Type.itemTitle,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/** 当前看板徽章：仅文字，不着色 */
@Composable
private fun CurrentBadge(isDark: Boolean, textGrey: Color) {
    // The badge background is a faint white in the dark theme and a faint black in the light one.
    // Its text stays textGrey in both, so the badge never uses the accent colour.
    Box(
        modifier = Modifier
            .clip(
                RoundedCornerShape(CuiTokens.Radius.sm),
            )
            .background(
                if (isDark) {
                    Color.White.copy(alpha = 0.08f)
                } else {
                    Color.Black.copy(alpha = 0.05f)
                },
            )
            .padding(
                horizontal = CuiTokens.Space.s2, vertical = CuiTokens.Space.s1,
            ),
    ) {
        // The label comes from a string resource, so the badge width follows the translated text.
        Text(
            text = stringResource(R.string.kanban_current),
            color = textGrey,
            fontSize = CuiTokens.Type.meta,
        )
    }
}

/** 创建看板视图（同 Sheet，视图内切换，不嵌套 Sheet） */
@Composable
private fun CreateBoardView(
    isDark: Boolean, bgMenu: Color, border: Color,
    text: Color, textGrey: Color, primary: Color,
    onBack: () -> Unit,
    onCreate: (name: String, icon: String, color: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The name starts empty, so the create button is disabled until something other than
    // whitespace is typed.
    var name by remember { mutableStateOf("") }
    // 图标与颜色默认选首个预设
    var iconKey by remember { mutableStateOf(BOARD_PRESET_ICONS.first()) }
    // These picks last only while this view is composed; the parent's flag change throws them
    // away.
    var colorHex by remember { mutableStateOf(BOARD_PRESET_COLORS.first()) }

    // The scroll is on the whole column, so the top bar with the create button scrolls along with
    // the grids. Padding after verticalScroll puts the bottom gap inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = CuiTokens.Size.sheetCreate)
            // 整体内容区可纵向滚动
            .verticalScroll(rememberScrollState())
            .padding(bottom = CuiTokens.Space.s6)
            .testTag("board_create_sheet"),
    ) {
        // 顶栏：返回箭头 + 标题 + 创建按钮
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Modifier order matters here: the first padding is outside spacing, size fixes the
            // clickable box to Icon.md, and the last padding shrinks the drawn arrow inside that
            // box, so the touch area is the full Icon.md square.
            Icon(
                Icons.Filled.ArrowBack,
                contentDescription = stringResource(R.string.btn_back),
                modifier = Modifier
                    .padding(
                        start = CuiTokens.Space.s4, end = CuiTokens.Space.s1,
                    )
                    .size(CuiTokens.Icon.md)
                    .clickable(onClick = onBack)
                    .padding(CuiTokens.Space.s1),
                tint = textGrey,
            )
            // The create button after this title sends name.trim() (for example "  Sprint "
            // becomes "Sprint") with the current iconKey and colorHex, then calls onDismiss; it
            // never calls onBack.
            Text(
                text = stringResource(R.string.kanban_create_board),
                modifier = Modifier.weight(1f),
                color = text,
                fontSize = CuiTokens.Type.sectionTitle,
                fontWeight = FontWeight.SemiBold,
            )
            // 创建按钮：name 空白时禁用并以 textGrey 显示
            TextButton(
                onClick = {
                    onCreate(name.trim(), iconKey, colorHex)
                    onDismiss()
                },
                enabled = name.isNotBlank(),
                modifier = Modifier.testTag("board_create_btn"),
            ) {
                // Setting a colour on the Text overrides the button's own disabled content colour,
                // so the isNotBlank check is repeated here to grey the label out whenever onClick
                // is disabled.
                Text(
                    text = stringResource(R.string.btn_create),
                    color = if (name.isNotBlank()) primary else textGrey,
                )
            }
        }

        // The divider separates the fixed top bar from the form fields, though both scroll
        // together.
        Divider(thickness = CuiTokens.Line.regular, color = border)

        // 名称输入框（单行）
        OutlinedTextField(
            value = name,
            onValueChange = remember { { name = it } },
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = CuiTokens.Space.s5, vertical = CuiTokens.Space.s3,
                )
                .testTag("board_create_name_input"),
            label = { Text(stringResource(R.string.kanban_board_name)) },
            singleLine = true,
        )

        // 图标选择网格：预设图标每行 6 个，选中态描边加粗并用 primary 色
        Text(
            text = stringResource(R.string.kanban_icon),
            modifier = Modifier.padding(
                horizontal = CuiTokens.Space.s5,
            ),
            color = textGrey,
            fontSize = CuiTokens.Type.caption,
            fontWeight = FontWeight.SemiBold,
        )

        // chunked(6) splits the twelve keys into two lists of six. spacedBy starts from the left,
        // so a shorter row stays left-aligned.
        Column(modifier = Modifier.testTag("board_create_icon_grid")) {
            BOARD_PRESET_ICONS.chunked(6).forEach { rowIcons ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = CuiTokens.Space.s5, end = CuiTokens.Space.s5,
                            top = CuiTokens.Space.s2, bottom = CuiTokens.Space.s1,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(
                        CuiTokens.Space.s2,
                    ),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowIcons.forEach { iconRef ->
                        // 映射不到的图标不渲染
                        val previewVector = MaterialIconMapper.icon(iconRef) ?: return@forEach
                        // Selection is plain string equality with iconKey. If the default first
                        // key cannot be mapped, no cell looks selected, yet that key is still what
                        // onCreate sends.
                        val isSelected = iconKey == iconRef
                        // Clip, then background, then border, then clickable, so the fill, the
                        // outline and the ripple all share the same rounded shape.
                        Box(
                            modifier = Modifier
                                .size(CuiTokens.Size.presetCell)
                                .clip(
                                    RoundedCornerShape(
                                        CuiTokens.Radius.sm,
                                    ),
                                )
                                .background(
                                    if (isSelected) primary.copy(alpha = 0.12f) else {
                                        // Unselected cells get a faint fill that differs by theme;
                                        // selected cells get a primary tint, a stronger border and
                                        // a primary icon.
                                        if (isDark) Color.White.copy(alpha = 0.04f) else Color.Black.copy(alpha = 0.03f)
                                    },
                                )
                                .border(
                                    width = if (isSelected) CuiTokens.Line.strong else CuiTokens.Line.regular,
                                    color = if (isSelected) primary else border,
                                    shape = RoundedCornerShape(
                                        CuiTokens.Radius.sm,
                                    ),
                                )
                                .clickable(onClick = { iconKey = iconRef }),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The preview icon reuses the vector resolved above, so what the grid
                            // shows is exactly what the mapper returns for that key.
                            Icon(
                                imageVector = previewVector,
                                contentDescription = null,
                                modifier = Modifier.size(CuiTokens.Icon.md),
                                tint = if (isSelected) primary else textGrey,
                            )
                        }
                    }
                }
            }
        }

        // 颜色选择网格：圆形色块，每行 6 个
        Text(
            text = stringResource(R.string.kanban_color),
            modifier = Modifier.padding(
                start = CuiTokens.Space.s5, end = CuiTokens.Space.s5,
                top = CuiTokens.Space.s1,
            ),
            color = textGrey,
            fontSize = CuiTokens.Type.caption,
            fontWeight = FontWeight.SemiBold,
        )

        // Colours use the same six-per-row chunking, spacing and left alignment as the icon grid.
        Column(modifier = Modifier.testTag("board_create_color_grid")) {
            BOARD_PRESET_COLORS.chunked(6).forEach { rowColors ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = CuiTokens.Space.s5, end = CuiTokens.Space.s5,
                            top = CuiTokens.Space.s2, bottom = CuiTokens.Space.s1,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(
                        CuiTokens.Space.s2,
                    ),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowColors.forEach { hex ->
                        val isSelected = colorHex == hex
                        // An unparseable hex shows as Color.Gray, but tapping it still stores and
                        // sends the raw string.
                        val presetColor = parseHexColor(hex)
                        // Unselected swatches draw a transparent hairline and selected ones a
                        // primary ring of the selected width, so only the chosen swatch gets a
                        // visible outline.
                        Box(
                            modifier = Modifier
                                .size(CuiTokens.Size.presetCell)
                                .clip(CircleShape)
                                .background(presetColor ?: Color.Gray)
                                .border(
                                    width = if (isSelected) {
                                        CuiTokens.Line.selected
                                    } else {
                                        CuiTokens.Line.hairline
                                    },
                                    color = if (isSelected) primary else Color.Transparent,
                                    shape = CircleShape,
                                )
                                .clickable(onClick = { colorHex = hex }),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The check is always white, whatever the swatch colour, and marks the
                            // current colorHex in addition to the ring.
                            if (isSelected) {
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(CuiTokens.Icon.sm),
                                    tint = Color.White,
                                )
                            }
                        }
                    }
                }
            }
        }

    }
}
