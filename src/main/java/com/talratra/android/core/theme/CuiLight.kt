package com.talratra.android.core.theme

import androidx.compose.ui.graphics.Color

/**
 * CUI 亮色主题颜色
 */
object CuiLight {
    // 主色调
    val Primary = Color(0xFF3371FC)
    /**
     * Hover is lighter and Active is darker than Primary 0xFF3371FC. The Hover value is the same
     * as CuiDark's Primary.
     */
    val PrimaryHover = Color(0xFF4580FF)
    val PrimaryActive = Color(0xFF2861E6)

    // 文字
    val Text = Color(0xFF111111)
    val TextGrey = Color(0xFF999999)
    val TextLight = Color(0xFF666666)
    val TextContrast = Color(0xFF000000)

    // 标题
    val Title = Color(0xFF363636)
    val TitleGrey = Color(0xFFA9ABAC)

    // 占位
    val Placeholder = Color(0xFF727272)

    // 功能色
    val Warning = Color(0xFFFAAD14)
    /**
     * Alpha 0xFF makes these backgrounds opaque pale tints. They cover what lies beneath, unlike
     * CuiDark's 15% translucent overlays.
     */
    val WarningBg = Color(0xFFFFF7E6)
    val Success = Color(0xFF00C853)
    val SuccessBg = Color(0xFFF6FFED)
    val Danger = Color(0xFFE62965)
    val DangerBg = Color(0xFFFFF1F0)
    val Info = Color(0xFF3371FC)
    val InfoBg = Color(0xFFE6F7FF)

    // 背景
    val Background = Color(0xFFF0F0F0)
    val bgBottomNav = Color(0xFFF0F2F5)
    val BgNav = Color(0xFFF9F9F9)
    val BgNavTabs = Color(0xFFF2F2F2)
    val BgNavHover = Color(0xFFEFEFEF)
    val BgMenu = Color(0xFFFFFFFF)
    val BgHover = Color(0xFFF5F5F5)
    val BgActive = Color(0xFFE6E6E6)
    val Border = Color(0xFFE6E6E6)

    // NEO 组件
    val NeoBgContent = Color(0xFFF8F9FA)
    val NeoBgCard = Color(0xFFFFFFFF)
    val NeoBorderCard = Color(0xFFE9ECEF)
    val NeoDivider = Color(0xFFF3F3F3)
    val NeoTextPrimary = Color(0xFF1F2329)
    val NeoTextSecondary = Color(0xFF646A73)
    val NeoTextTertiary = Color(0xFF8F959E)
    val NeoTextMuted = Color(0xFFBBBFC4)

    // Agent
    val MsgAgent = Color(0xFF8B5CF6)
    val MsgTodo = Color(0xFF00C853)
    val MsgPlan = Color(0xFFFAAD14)
    val MsgJob = Color(0xFF3371FC)
    val MsgQuestion = Color(0xFF00ACC1)

    // 状态映射
    val StatusRunning = Color(0xFF00C853)
    /**
     * Status colors copy other constants by value. Running and Completed match Success, Pending
     * and Creating match Primary, and Cancelled matches TextGrey 0xFF999999. Update both when
     * changing a base color.
     */
    val StatusWaiting = Color(0xFFFAAD14)
    val StatusFailed = Color(0xFFE62965)
    val StatusCompleted = Color(0xFF00C853)
    val StatusPending = Color(0xFF3371FC)
    val StatusCancelled = Color(0xFF999999)
    val StatusCreating = Color(0xFF3371FC)
}
