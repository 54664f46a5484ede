package com.talratra.android.core.theme

import androidx.compose.ui.graphics.Color

/**
 * CUI 亮色主题颜色
 */
object CuiLight {
    // 主色调
    val primary = Color(0xFF3371FC)
    /**
     * Hover is lighter and Active is darker than primary 0xFF3371FC. The Hover value is the same
     * as CuiDark's primary.
     */
    val primaryHover = Color(0xFF4580FF)
    val primaryActive = Color(0xFF2861E6)

    // 文字
    val text = Color(0xFF111111)
    val textGrey = Color(0xFF999999)
    val textLight = Color(0xFF666666)
    val textContrast = Color(0xFF000000)

    // 标题
    val title = Color(0xFF363636)
    val titleGrey = Color(0xFFA9ABAC)

    // 占位
    val placeholder = Color(0xFF727272)

    // 功能色
    val warning = Color(0xFFFAAD14)
    /**
     * Alpha 0xFF makes these backgrounds opaque pale tints. They cover what lies beneath, unlike
     * CuiDark's 15% translucent overlays.
     */
    val warningBg = Color(0xFFFFF7E6)
    val success = Color(0xFF00C853)
    val successBg = Color(0xFFF6FFED)
    val danger = Color(0xFFE62965)
    val dangerBg = Color(0xFFFFF1F0)
    val info = Color(0xFF3371FC)
    val infoBg = Color(0xFFE6F7FF)

    // 背景
    val background = Color(0xFFF0F0F0)
    val bgBottomNav = Color(0xFFF0F2F5)
    val bgNav = Color(0xFFF9F9F9)
    val bgNavTabs = Color(0xFFF2F2F2)
    val bgNavHover = Color(0xFFEFEFEF)
    val bgMenu = Color(0xFFFFFFFF)
    val bgHover = Color(0xFFF5F5F5)
    val bgActive = Color(0xFFE6E6E6)
    val border = Color(0xFFE6E6E6)

    // NEO 组件
    val neoBgContent = Color(0xFFF8F9FA)
    val neoBgCard = Color(0xFFFFFFFF)
    val neoBorderCard = Color(0xFFE9ECEF)
    val neoDivider = Color(0xFFF3F3F3)
    val neoTextPrimary = Color(0xFF1F2329)
    val neoTextSecondary = Color(0xFF646A73)
    val neoTextTertiary = Color(0xFF8F959E)
    val neoTextMuted = Color(0xFFBBBFC4)

    // Agent
    val msgAgent = Color(0xFF8B5CF6)
    val msgTodo = Color(0xFF00C853)
    val msgPlan = Color(0xFFFAAD14)
    val msgJob = Color(0xFF3371FC)
    val msgQuestion = Color(0xFF00ACC1)

    // 状态映射
    val statusRunning = Color(0xFF00C853)
    /**
     * Status colors copy other constants by value. Running and Completed match success, Pending
     * and Creating match primary, and Cancelled matches textGrey 0xFF999999. Update both when
     * changing a base color.
     */
    val statusWaiting = Color(0xFFFAAD14)
    val statusFailed = Color(0xFFE62965)
    val statusCompleted = Color(0xFF00C853)
    val statusPending = Color(0xFF3371FC)
    val statusCancelled = Color(0xFF999999)
    val statusCreating = Color(0xFF3371FC)
}
