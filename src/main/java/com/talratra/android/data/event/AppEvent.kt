package com.talratra.android.data.event

import com.squareup.moshi.Json

/**
 * 应用全局事件类型
 */
sealed class AppEvent {
    /**
     * 任务创建事件
     */
    data class TaskCreated(
        @Json(name = "chat_id") val chatId: String,
        val title: String? = null,
        @Json(name = "column_id") val columnId: String? = null,
        @Json(name = "run_status") val runStatus: String? = null,
        val position: Int? = null
    ) : AppEvent()

    /**
     * 任务更新事件
     */
    data class TaskUpdated(
        @Json(name = "chat_id") val chatId: String,
        val title: String? = null,
        @Json(name = "run_status") val runStatus: String? = null,
        val summary: String? = null,
        val instruction: String? = null,
        val outputs: Any? = null,
        val tags: Any? = null,
        val priority: String? = null,
        val progress: String? = null,
        @Json(name = "current_step") val currentStep: String? = null,
        @Json(name = "error_message") val errorMessage: String? = null,
        val duration: Long? = null
    ) : AppEvent()

    /**
     * 任务移动事件
     */
    data class TaskMoved(
        @Json(name = "chat_id") val chatId: String,
        @Json(name = "column_id") val columnId: String? = null,
        val position: Int? = null
    ) : AppEvent()

    /**
     * 任务删除事件
     */
    data class TaskDeleted(
        @Json(name = "chat_id") val chatId: String
    ) : AppEvent()

    /**
     * 任务归档事件
     */
    data class TaskArchived(
        @Json(name = "chat_id") val chatId: String
    ) : AppEvent()

    /**
     * 任务取消归档事件
     */
    data class TaskUnarchived(
        @Json(name = "chat_id") val chatId: String
    ) : AppEvent()

    /**
     * 新邮件事件
     */
    data class MailNew(
        @Json(name = "mail_id") val mailId: String? = null,
        @Json(name = "task_id") val taskId: String? = null,
        val subject: String? = null,
        val type: String? = null
    ) : AppEvent()

    /**
     * 邮件更新事件
     */
    data class MailUpdated(
        @Json(name = "mail_id") val mailId: String? = null,
        val subject: String? = null,
        @Json(name = "read_status") val readStatus: String? = null
    ) : AppEvent()

    /**
     * Board 创建事件
     */
    data class BoardCreated(
        @Json(name = "board_id") val boardId: String,
        val title: String? = null
    ) : AppEvent()

    /**
     * Board 更新事件
     */
    data class BoardUpdated(
        @Json(name = "board_id") val boardId: String,
        val title: String? = null
    ) : AppEvent()

    /**
     * Board 删除事件
     */
    data class BoardDeleted(
        @Json(name = "board_id") val boardId: String
    ) : AppEvent()

    /**
     * Board 列添加事件
     */
    data class BoardColumnAdded(
        @Json(name = "board_id") val boardId: String,
        @Json(name = "column_id") val columnId: String,
        val title: String? = null,
        val position: Int? = null
    ) : AppEvent()

    /**
     * Board 列删除事件
     */
    data class BoardColumnDeleted(
        @Json(name = "board_id") val boardId: String,
        @Json(name = "column_id") val columnId: String
    ) : AppEvent()

    /**
     * Board 列更新事件
     */
    data class BoardColumnUpdated(
        @Json(name = "board_id") val boardId: String,
        @Json(name = "column_id") val columnId: String,
        val title: String? = null
    ) : AppEvent()
}
