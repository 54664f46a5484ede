/*
 * Session status filters, each paired with a lowercase string key.
 */
package com.talratra.android.feature.chat.list

enum class SessionFilter(val key: String) {
    ALL("all"),
    ACTIVE("active"),
    ARCHIVED("archived"),
}
