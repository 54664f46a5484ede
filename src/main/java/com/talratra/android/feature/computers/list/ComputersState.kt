package com.talratra.android.feature.computers.list

import com.talratra.android.data.computers.BoxInfo

/** 电脑列表的 UI 状态。 */
data class ComputersState(
    val items: List<BoxInfo> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
)
