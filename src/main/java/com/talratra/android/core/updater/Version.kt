package com.talratra.android.core.updater

/**
 * 返回 [latest] 是否严格大于 [current]（均按 MAJOR.MINOR.PATCH 解析）。
 * 解析失败返回 false。
 */
fun isNewerVersion(latest: String, current: String): Boolean {
    val l = parseVersion(latest) ?: return false
    val c = parseVersion(current) ?: return false
    return l[0] > c[0] ||
        (l[0] == c[0] && l[1] > c[1]) ||
        (l[0] == c[0] && l[1] == c[1] && l[2] > c[2])
}

private fun parseVersion(v: String): IntArray? {
    val parts = v.trim().split('.')
    if (parts.isEmpty() || parts.size > 3) return null
    // Missing parts become 0, so "1.2" parses as 1.2.0; any non-numeric part, such as "1.2-beta",
    // rejects the whole string.
    return IntArray(3) { i ->
        (parts.getOrNull(i) ?: "0").toIntOrNull() ?: return null
    }
}
