/*
 * Defines the inbox filter tabs, each pairing a key with a label string resource, and maps each
 * tab to its matching count field in InboxStats through countIn.
 */
package com.talratra.android.feature.inbox

import com.talratra.android.R
import com.talratra.android.data.inbox.InboxStats

/** 信箱分类：key 为分类标识，labelRes 为显示文案。 */
enum class InboxCategory(val key: String, val labelRes: Int) {
    ALL("all", R.string.inbox_cat_all),
    BOOKMARKED("bookmarked", R.string.inbox_cat_bookmarked),
    INPUT("input", R.string.inbox_cat_input),
    COMPLETED("completed", R.string.inbox_cat_completed),
    FAILED("failed", R.string.inbox_cat_failed),
    ARCHIVED("archived", R.string.inbox_cat_archived);

    /** 从统计数据中取出本分类对应的计数。 */
    fun countIn(stats: InboxStats): Int = when (this) {
        // The when covers all six entries with no else, so a new category without a branch here
        // fails to compile.
        ALL -> stats.all
        BOOKMARKED -> stats.bookmarked
        INPUT -> stats.input
        COMPLETED -> stats.completed
        FAILED -> stats.failed
        ARCHIVED -> stats.archived
    }
}
