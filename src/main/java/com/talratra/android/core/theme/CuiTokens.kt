package com.talratra.android.core.theme

import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 组件层 token 词汇表：收拢组件里散落的数字(dp/sp)，
 * 以及按 isDark 取深/浅值的颜色(多数取自 Cui* 色板)。
 */
object CuiTokens {

    /* ───── 间距阶梯(4dp 基线) ───── */
    object Space {
        /**
         * Each step sN is N × 4dp, for example s3 = 12dp and s8 = 32dp.
         */
        val s1 = 4.dp   // 紧凑间距/行间
        val s2 = 8.dp   // 控件间距
        val s3 = 12.dp  // 卡片内边距
        val s4 = 16.dp  // 区块边距
        val s5 = 20.dp  // 较大间距
        val s6 = 24.dp  // 屏幕水平边距
        val s8 = 32.dp  // 大区块/空状态
    }

    /* ───── 尺寸 ───── */
    object Size {
        val hug = 10.dp        // 小圆点/状态点/微标尺寸
        val column = 280.dp    // 窄栏最大宽:侧栏配置列/登录目的地选择列/选择器面板
        val attachMax = 300.dp  // 附件/图片消息展示最大尺寸
        val avatar = 44.dp      // 头像(聊天/用户选择)
        val fieldMax = 400.dp   // 表单/登录列最大宽(居中)
        val emptySide = 40.dp   // 空状态水平内边距
        val rowGap = 6.dp       // 行内轻间距
        val dotActive = 7.dp    // 分页指示:激活圆点/指示条/抽屉项内边距/视频播放底板
        /**
         * This has the same value as avatar and arm (44dp), but each is a separate token, so one
         * can change without affecting the others.
         */
        val iconField = 44.dp   // 密码 toggle 命中区/输入框高
        val spinner = 18.dp     // 行内小加载/占位指示器尺寸
        val dotSm = 12.dp       // 微型色点/引用条高
        val dotTiny = 3.dp      // 未读徽标点/闪烁点/分页圆点内微点
        val dotGap = 2.dp       // DropdownMenu 组内留白
        val dotXs = 9.dp        // 小状态点(多选勾选)
        val avatarIcon = 32.dp  // 身份标识图标尺寸
        val sheetBottom = 28.dp // 底部 Sheet 顶部留白(给拖拽条)
        val childMax = 150.dp   // 次级抽屉/菜单最大宽
        val chipMax = 160.dp    // 饼图侧边图例最大宽
        val dividerInset = 52.dp // 小头像+正文起点的分隔线缩进
        val codeHeader = 36.dp   // 代码块 header 高度(语言标签 + 操作按钮)
        val iconXs = 10.dp       // 内联微小图标
        val rowPad = 14.dp       // 菜单表单行内边距
        val iconMenu = 22.dp     // 行内选项图标尺寸(内联选择弹窗/MoreVert)
        val rowGapH = 14.dp      // 行间距
        val imgMax = 320.dp     // 图片展示最大尺寸
        val logo = 56.dp        // 登录页/侧栏 Logo 圆角方块边长
        val logoGap = 6.dp      // 登录页 Logo 标题之间的间距
        val tailW = 22.dp       // 音频条左/右三角宽
        val tailH = 11.dp       // 音频条左/右三角高
        val archUp = 90.dp      // 聊天区顶部拱形层高度
        val closeIcon = 11.dp   // Chip 关闭 X 图标尺寸
        val buttonHeight = 46.dp // 大主按钮(登录/引导下一步)触达高度
        val mediaControl = 40.dp  // 音视频条播放/静音按钮触达高度
        val pillV = 3.dp         // 标签胶囊竖向内边距
        val langPadH = 10.dp     // 语言切换按钮横向内边距
        val langPadV = 5.dp      // 语言切换按钮竖向内边距
        val themeIcon = 17.dp    // 顶栏主题/语言切换图标尺寸
        val bar = 3.dp           // 分页指示/下划线等细条高
        val attachIcon = 22.dp   // 粘贴框两侧附件图标按钮尺寸
        val bubbleCard = 320.dp  // 关联内容卡片宽度
        val sheetList = 480.dp   // 会话侧栏 Sheet 内容高度
        val collapseMax = 240.dp // 工具调用参数/结果折叠区最大高度
        val emptyIcon = 48.dp    // 空状态大图标尺寸
        val bubbleMin = 88.dp    // portal 气泡最小宽度(起点)
        /**
         * The neighbouring notes give the width as bubbleMin plus bubbleStep per character, capped
         * at bubbleMax. For example, 88 + 2 × 61 = 210, so text of 61 or more characters gets the
         * maximum width.
         */
        val bubbleStep = 2.dp    // portal 气泡每字符增量
        val bubbleMax = 210.dp   // portal 气泡最大宽度(上限)
        val stroke = 2.dp        // 流程图边框/SVG 描边宽度
        val propsMax = 200.dp    // 属性格子最大宽度
        val fieldPadV = 10.dp    // 登录输入框竖向内边距
        val captchaW = 120.dp    // 验证码图片展示宽
        val captchaH = 52.dp     // 验证码图片展示高
        val tagPadH = 6.dp       // 启用/禁用状态标签横向内边距
        val tagPadV = 2.dp       // 启用/禁用状态标签竖向内边距
        val pickerMax = 440.dp   // 会话选择器最大宽(窄屏收缩 + Sheet 高度上限)
        val scrollThumb = 6.dp   // 自制滚动条 thumb 宽度
        val topBarHeight = 44.dp  // 聊天顶栏高
        val topBarBtn = 40.dp     // 顶栏左图标按钮边长(紧凑)
        val topBarBackIcon = 26.dp // 顶栏返回箭头图标尺寸
        val barHeight = 48.dp      // 发送框底栏(模型下拉触点高度)
        val arm = 44.dp            // 发送框 +/语音按钮触达高度
        val waveH = 32.dp          // 录音波形条最大高度
        val navPadV = 5.dp         // 底部导航项竖内边距
        val titleIndent = 28.dp    // 标题下分组行的首字起始位置
        val menuRowV = 9.dp        // 下拉选项触达竖向内边距
        val bubblePadH = 30.dp     // portal 气泡横向 padding
        val bubblePadV = 22.dp     // portal 气泡纵向 padding
        val profileAvatar = 64.dp  // 状态抽屉头像圆(助理/用户)
        val waveW = 190.dp         // 录音波形容器宽
        val elapsedGap = 14.dp     // 录音时长文本起点距麦克风图标
        val chip = 26.dp
        val card = 220.dp
        val sheetCreate = 560.dp
        val rowMin = 52.dp
        val presetCell = 40.dp
        val dot = 6.dp
        val screenInset = 100.dp
        val videoPlay = 200.dp
        val videoThumb = 180.dp
        val avatarSm = 28.dp
        val headerPad = 2.dp
        val iconAction = 18.dp
        val tabPadV = 10.dp
        val menuIcon = 14.dp
    }

    /* ───── 图标尺寸(常用默认) ───── */
    object Icon {
        val sm = 16.dp
        val md = 20.dp
        val lg = 24.dp
    }

    /* ───── 描边/边框线宽 ───── */
    object Line {
        /**
         * 0.5dp is half a pixel at mdpi and 1.5px at xxhdpi, so how thick it looks depends on
         * screen density.
         */
        val hairline = 0.5.dp // 输入框/胶囊细边框
        val regular = 1.dp    // 常规边框
        val strong = 1.5.dp   // 强调描边(表单/登录卡)
        val selected = 3.dp   // 选中项左侧色条
    }

    /* ───── 圆角 ───── */
    object Radius {
        /**
         * Passing this zeroes out a component's built-in corner radius.
         */
        val none = 0.dp  // 直角(显式复位组件自带圆角)
        val xs = 2.dp  // 紧凑 chip / 输入角标
        val xs1 = 4.dp   // 紧凑按钮 / 标签
        val sm = 8.dp    // 输入框 / 卡片内小块
        val md = 12.dp   // 卡片
        val lg = 16.dp   // 引导/对话框
        val xl = 20.dp   // 气泡
        val xxl = 28.dp  // 大型面板
        /**
         * Any corner radius of at least half the shorter side yields a full pill, so 999dp rounds
         * completely on anything up to 1998dp tall.
         */
        val full = 999.dp // 胶囊 / 图标 / 徽标
    }

    /* ───── Elevation ───── */
    object Elevation {
        val flat = 0.dp    // 扁平
        val hover = 1.dp   // hover 微抬
        val raised = 3.dp  // 气泡 portal / 抬升卡
        val popover = 8.dp // 下拉 / 提及弹窗
        val modal = 12.dp
    }

    /* ───── Color：按 isDark 取深/浅值 ───── */
    object Color {
        // 中性底/面/边框/文字 —— 深浅皆取 Cui*
        fun bg(isDark: Boolean) = if (isDark) CuiDark.neoBgContent else CuiLight.neoBgContent
        /**
         * This returns the same value as bg, since both read neoBgContent. Changing one does not
         * change the other.
         */
        fun bgContent(isDark: Boolean) = if (isDark) CuiDark.neoBgContent else CuiLight.neoBgContent
        fun bgCard(isDark: Boolean) = if (isDark) CuiDark.neoBgCard else CuiLight.neoBgCard
        fun surface(isDark: Boolean) = if (isDark) CuiDark.bgMenu else CuiLight.bgMenu
        fun surfaceHover(isDark: Boolean) = if (isDark) CuiDark.bgHover else CuiLight.bgHover
        // 内层区块底(深 #1E1F22 / 浅 #F7F8FA)
        fun bgSection(isDark: Boolean): ComposeColor = ComposeColor(if (isDark) 0xFF1E1F22 else 0xFFF7F8FA)
        fun border(isDark: Boolean) = if (isDark) CuiDark.border else CuiLight.border
        fun borderLight(isDark: Boolean) = if (isDark) CuiDark.neoBorderCard else CuiLight.neoBorderCard
        fun textPrimary(isDark: Boolean) = if (isDark) CuiDark.neoTextPrimary else CuiLight.neoTextPrimary
        fun textSecondary(isDark: Boolean) = if (isDark) CuiDark.neoTextSecondary else CuiLight.neoTextSecondary
        fun textMuted(isDark: Boolean) = if (isDark) CuiDark.neoTextMuted else CuiLight.neoTextMuted
        // 语义色
        fun success(isDark: Boolean = true) = if (isDark) CuiDark.success else CuiLight.success
        fun warning(isDark: Boolean = true) = if (isDark) CuiDark.warning else CuiLight.warning
        fun error(isDark: Boolean = true) = if (isDark) CuiDark.danger else CuiLight.danger
        fun info(isDark: Boolean = true) = if (isDark) CuiDark.info else CuiLight.info
        fun stateMuted(isDark: Boolean = true) = if (isDark) CuiDark.neoTextSecondary else CuiLight.neoTextSecondary
        fun accent(isDark: Boolean = true) = if (isDark) CuiDark.primary else CuiLight.primary
        // 通用遮罩阶梯：黑色按强度分档，深浅相同(isDark 不参与)。
        fun scrim10(isDark: Boolean = true) = ComposeColor.Black.copy(alpha = 0.10f)
        fun scrim20(isDark: Boolean = true) = ComposeColor.Black.copy(alpha = 0.20f)
        fun scrim35(isDark: Boolean = true) = ComposeColor.Black.copy(alpha = 0.35f)
        fun scrim40(isDark: Boolean = true) = ComposeColor.Black.copy(alpha = 0.40f)
        fun scrim50(isDark: Boolean = true) = ComposeColor.Black.copy(alpha = 0.50f)
        fun scrim80(isDark: Boolean = true) = ComposeColor.Black.copy(alpha = 0.80f)
        // 拟毛玻璃(frosted glass)叠层：半透底 + 白色微边，模拟悬浮壳的玻璃质感。
        // 深色取半透深灰底，浅色取半透白底；边框白色 alpha 深浅取异值。
        fun frostedBg(isDark: Boolean = true) = if (isDark) ComposeColor(0xCC212121) else ComposeColor(0xCCFFFFFF)
        /**
         * The light border is about four times as opaque as the dark one (0.55 vs 0.14), because
         * white needs more alpha to stand out over a near-white base.
         */
        fun frostedBorder(isDark: Boolean = true) = ComposeColor.White.copy(alpha = if (isDark) 0.14f else 0.55f)
    }

    /* ───── Typography ───── */
    object Type {
        val tracking = 0.3.sp       // 顶层标题+主按钮字距
        /**
         * This has the same value as tracking but is a separate token, so changing heading and
         * button spacing leaves body spacing as it is.
         */
        val trackingBody = 0.3.sp   // body 段落字距 0.3sp
        // 常用字号阶梯(收拢正文/标题/辅助)
        val pageTitle = 18.sp   // topBar 页面标题
        val sectionTitle = 16.sp // section 标题 / Dialog 大标题
        val itemTitle = 16.sp    // 列表项主标题
        val body = 14.sp
        val caption = 13.sp
        val meta = 12.sp         // 字段标签 / 尺寸 / 时间
        val label = 12.sp
        val xs = 10.sp
        val xxs = 8.sp

        // 标题字号 h1→h6 与行高阶梯
        val h1: TextUnit = 22.sp
        val h2: TextUnit = 20.sp
        val h3: TextUnit = 17.sp
        val h4: TextUnit = 15.sp
        val h5: TextUnit = 14.sp
        val h6: TextUnit = 13.sp
        val leading2xs: TextUnit = 16.sp
        val leadingXs: TextUnit = 18.sp
        val leadingSm: TextUnit = 19.sp
        val leadingMd: TextUnit = 21.sp
        val leadingLg: TextUnit = 24.sp
        val leadingXl: TextUnit = 26.sp
    }
}
