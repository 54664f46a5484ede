/*
 * Holds one kanban task as decoded from JSON: its board placement, run state and progress,
 * assistant, workspace and computer details, and timestamps. Snake_case JSON keys map onto
 * camelCase properties through @Json names, and every timestamp stays a raw String rather than
 * being parsed.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi codegen builds the adapter at compile time; a missing key takes its default (chatId "",
 * position 0, pinned and hasSchedule false, the rest null), while an explicit JSON null for a
 * non-null property such as chatId makes decoding throw.
 */
@JsonClass(generateAdapter = true)
data class TaskItem(
    @Json(name = "chat_id") val chatId: String = "",
    val title: String? = null,
    @Json(name = "column_id") val columnId: String? = null,
    @Json(name = "board_id") val boardId: String? = null,
    val position: Int = 0,
    val pinned: Boolean = false,
    val priority: String? = null,
    val tags: List<String>? = null,
    @Json(name = "run_status") val runStatus: String? = null,
    val progress: Int? = null,
    @Json(name = "current_step") val currentStep: String? = null,
    @Json(name = "queue_priority") val queuePriority: Int? = null,
    @Json(name = "queued_at") val queuedAt: String? = null,
    val duration: Int? = null,
    @Json(name = "started_at") val startedAt: String? = null,
    @Json(name = "completed_at") val completedAt: String? = null,
    @Json(name = "error_message") val errorMessage: String? = null,
    @Json(name = "run_count") val runCount: Int? = null,
    @Json(name = "assistant_id") val assistantId: String? = null,
    @Json(name = "assistant_name") val assistantName: String? = null,
    @Json(name = "last_workspace") val lastWorkspace: String? = null,
    @Json(name = "workspace_name") val workspaceName: String? = null,
    @Json(name = "last_connector") val lastConnector: String? = null,
    @Json(name = "has_schedule") val hasSchedule: Boolean = false,
    @Json(name = "computer_id") val computerId: String? = null,
    @Json(name = "computer_mode") val computerMode: String? = null,
    @Json(name = "sandbox_type") val sandboxType: String? = null,
    @FlexibleJson val instruction: String? = null,
    @FlexibleJson val summary: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "updated_at") val updatedAt: String? = null,
)
