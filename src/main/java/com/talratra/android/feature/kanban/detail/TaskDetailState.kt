/*
 * Immutable load snapshot: defaults mean still loading, no task, no error.
 */
package com.talratra.android.feature.kanban.detail

import com.talratra.android.data.kanban.TaskItem

data class TaskDetailState(
    val task: TaskItem? = null,
    val isLoading: Boolean = true,
    val error: String? = null,
)
