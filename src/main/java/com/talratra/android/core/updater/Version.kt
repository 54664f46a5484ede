/*
 * Compares dotted numeric version strings one component at a time, major first.
 */
package com.talratra.android.core.updater

/**
 * 返回 [latest] 是否严格大于 [current]（均按 MAJOR.MINOR.PATCH 解析）。
 * 解析失败返回 false。
 */
fun isNewerVersion(latest: String, current: String): Boolean {
    val latestParts = parseVersion(latest) ?: return false
    val currentParts = parseVersion(current) ?: return false
    return latestParts[0] > currentParts[0] ||
        (latestParts[0] == currentParts[0] && latestParts[1] > currentParts[1]) ||
        (latestParts[0] == currentParts[0] && latestParts[1] == currentParts[1] && latestParts[2] > currentParts[2])
}

private fun parseVersion(v: String): IntArray? {
    val parts = v.trim().split('.')
    if (parts.isEmpty() || parts.size > 3) return null
    // Missing parts count as 0, so "1.2" equals "1.2.0". A non-numeric or empty part, as in "1.x"
    // or "1..2", makes the whole parse return null.
    return IntArray(3) { i ->
        (parts.getOrNull(i) ?: "0").toIntOrNull() ?: return null
    }
}
