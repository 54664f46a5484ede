package com.talratra.android.core.theme

import androidx.compose.ui.graphics.Color

/**
 * CUI 暗色主题颜色
 */
object CuiDark {
    // 主色调
    val primary = Color(0xFF4580FF)
    val primaryHover = Color(0xFF5590FF)
    val primaryActive = Color(0xFF3470EF)

    // 文字
    val text = Color(0xFFA2A5B9)
    val textGrey = Color(0xFFAAAAAA)
    val textLight = Color(0xFF888888)
    val textContrast = Color(0xFFFFFFFF)

    // 标题
    val title = Color(0xFFAAAAB3)
    val titleGrey = Color(0xFF888890)

    // 占位
    val placeholder = Color(0xFF727272)

    // 功能色
    val warning = Color(0xFFFAAD14)
    /**
     * The value is 0xAARRGGBB. Alpha 0x26 is 38/255, about 15%, over warning's RGB, so these
     * backgrounds are translucent tints that let the dark surface beneath show through.
     */
    val warningBg = Color(0x26FAAD14)
    val success = Color(0xFF00C853)
    val successBg = Color(0x2600C853)
    val danger = Color(0xFFE62965)
    val dangerBg = Color(0x26E62965)
    /**
     * info uses the same value as primary, but it is a separate constant, so changing primary
     * leaves info unchanged.
     */
    val info = Color(0xFF4580FF)
    val infoBg = Color(0x264580FF)

    // 背景
    val background = Color(0xFF3B3B41)
    val bgBottomNav = Color(0xFF26282E)
    val bgNav = Color(0xFF232326)
    val bgNavTabs = Color(0xFF2A2A2E)
    val bgNavHover = Color(0xFF121212)
    val bgMenu = Color(0xFF2F2F34)
    val bgHover = Color(0xFF444449)
    val bgActive = Color(0xFF4D4D53)
    val border = Color(0xFF404046)

    // NEO 组件
    val neoBgContent = Color(0xFF1A1B1E)
    val neoBgCard = Color(0xFF25262B)
    val neoBorderCard = Color(0xFF373A40)
    val neoDivider = Color(0xFF1E1F22)
    val neoTextPrimary = Color(0xFFE8E8EA)
    val neoTextSecondary = Color(0xFFB9BCC1)
    val neoTextTertiary = Color(0xFF8F949B)
    val neoTextMuted = Color(0xFF6E7379)

    // Agent
    val msgAgent = Color(0xFFA78BFA)
    val msgTodo = Color(0xFF4ADE80)
    val msgPlan = Color(0xFFFBBF24)
    val msgJob = Color(0xFF60A5FA)
    val msgQuestion = Color(0xFF4DD0E1)

    // 状态映射
    val statusRunning = Color(0xFF00C853)
    /**
     * Status colors copy other constants by value. Running and Completed match success, Waiting
     * matches warning, Failed matches danger, Pending and Creating match primary, and Cancelled
     * matches textGrey. Edit them together when retheming.
     */
    val statusWaiting = Color(0xFFFAAD14)
    val statusFailed = Color(0xFFE62965)
    val statusCompleted = Color(0xFF00C853)
    val statusPending = Color(0xFF4580FF)
    val statusCancelled = Color(0xFFAAAAAA)
    val statusCreating = Color(0xFF4580FF)
}
