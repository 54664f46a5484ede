package com.talratra.android.core.theme

import androidx.compose.ui.graphics.Color

/**
 * CUI 暗色主题颜色
 */
object CuiDark {
    // 主色调
    val Primary = Color(0xFF4580FF)
    val PrimaryHover = Color(0xFF5590FF)
    val PrimaryActive = Color(0xFF3470EF)

    // 文字
    val Text = Color(0xFFA2A5B9)
    val TextGrey = Color(0xFFAAAAAA)
    val TextLight = Color(0xFF888888)
    val TextContrast = Color(0xFFFFFFFF)

    // 标题
    val Title = Color(0xFFAAAAB3)
    val TitleGrey = Color(0xFF888890)

    // 占位
    val Placeholder = Color(0xFF727272)

    // 功能色
    val Warning = Color(0xFFFAAD14)
    /**
     * The value is 0xAARRGGBB. Alpha 0x26 is 38/255, about 15%, over Warning's RGB, so these
     * backgrounds are translucent tints that let the dark surface beneath show through.
     */
    val WarningBg = Color(0x26FAAD14)
    val Success = Color(0xFF00C853)
    val SuccessBg = Color(0x2600C853)
    val Danger = Color(0xFFE62965)
    val DangerBg = Color(0x26E62965)
    /**
     * Info uses the same value as Primary, but it is a separate constant, so changing Primary
     * leaves Info unchanged.
     */
    val Info = Color(0xFF4580FF)
    val InfoBg = Color(0x264580FF)

    // 背景
    val Background = Color(0xFF3B3B41)
    val bgBottomNav = Color(0xFF26282E)
    val BgNav = Color(0xFF232326)
    val BgNavTabs = Color(0xFF2A2A2E)
    val BgNavHover = Color(0xFF121212)
    val BgMenu = Color(0xFF2F2F34)
    val BgHover = Color(0xFF444449)
    val BgActive = Color(0xFF4D4D53)
    val Border = Color(0xFF404046)

    // NEO 组件
    val NeoBgContent = Color(0xFF1A1B1E)
    val NeoBgCard = Color(0xFF25262B)
    val NeoBorderCard = Color(0xFF373A40)
    val NeoDivider = Color(0xFF1E1F22)
    val NeoTextPrimary = Color(0xFFE8E8EA)
    val NeoTextSecondary = Color(0xFFB9BCC1)
    val NeoTextTertiary = Color(0xFF8F949B)
    val NeoTextMuted = Color(0xFF6E7379)

    // Agent
    val MsgAgent = Color(0xFFA78BFA)
    val MsgTodo = Color(0xFF4ADE80)
    val MsgPlan = Color(0xFFFBBF24)
    val MsgJob = Color(0xFF60A5FA)
    val MsgQuestion = Color(0xFF4DD0E1)

    // 状态映射
    val StatusRunning = Color(0xFF00C853)
    /**
     * Status colors copy other constants by value. Running and Completed match Success, Waiting
     * matches Warning, Failed matches Danger, Pending and Creating match Primary, and Cancelled
     * matches TextGrey. Edit them together when retheming.
     */
    val StatusWaiting = Color(0xFFFAAD14)
    val StatusFailed = Color(0xFFE62965)
    val StatusCompleted = Color(0xFF00C853)
    val StatusPending = Color(0xFF4580FF)
    val StatusCancelled = Color(0xFFAAAAAA)
    val StatusCreating = Color(0xFF4580FF)
}
