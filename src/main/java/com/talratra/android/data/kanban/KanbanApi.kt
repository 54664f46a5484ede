/*
 * Declares the Retrofit endpoints for agent boards, their columns and their tasks, all as suspend
 * functions. Each returns a Retrofit Response, so callers check the status code and error body
 * themselves instead of getting an exception for HTTP errors. Boards and columns nest under
 * agent/boards/{board_id}, while tasks are addressed by a chat_id under agent/tasks. Calls typed
 * Response<Unit> report success only through their status. getBoardTasks leaves out the locale
 * query parameter when locale is null.
 */
package com.talratra.android.data.kanban

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Kanban API client for agent boards, columns and tasks.
 */
interface KanbanApi {

    // ── Board CRUD ──────────────────────────────────────────────

    @GET("agent/boards")
    suspend fun getBoards(): Response<BoardListResponse>

    @POST("agent/boards")
    suspend fun createBoard(@Body request: CreateBoardRequest): Response<Board>

    /**
     * Create, fetch and update all return the same Board type.
     */
    @GET("agent/boards/{board_id}")
    suspend fun getBoard(@Path("board_id") boardId: String): Response<Board>

    @PUT("agent/boards/{board_id}")
    suspend fun updateBoard(
        @Path("board_id") boardId: String,
        @Body request: UpdateBoardRequest,
    ): Response<Board>

    /**
     * No body is read; the caller learns the outcome only from the status code.
     */
    @DELETE("agent/boards/{board_id}")
    suspend fun deleteBoard(@Path("board_id") boardId: String): Response<Unit>

    // ── Columns ─────────────────────────────────────────────────

    @POST("agent/boards/{board_id}/columns")
    suspend fun createColumn(
        @Path("board_id") boardId: String,
        @Body request: CreateColumnRequest,
    ): Response<BoardColumn>

    /**
     * The column is named inside its board's path, so both ids are required.
     */
    @DELETE("agent/boards/{board_id}/columns/{column_id}")
    suspend fun deleteColumn(
        @Path("board_id") boardId: String,
        @Path("column_id") columnId: String,
    ): Response<Unit>

    /**
     * The whole ordering is sent at once as the column_ids list in the body.
     */
    @PUT("agent/boards/{board_id}/columns/reorder")
    suspend fun reorderColumns(
        @Path("board_id") boardId: String,
        @Body request: ReorderColumnsRequest,
    ): Response<Unit>

    // ── Tasks ───────────────────────────────────────────────────

    @GET("agent/boards/{board_id}/tasks")
    suspend fun getBoardTasks(
        @Path("board_id") boardId: String,
        @Query("locale") locale: String? = null,
    ): Response<BoardTaskListResponse>

    @POST("agent/tasks")
    suspend fun createTask(@Body request: CreateTaskRequest): Response<TaskItem>

    /**
     * Task update, delete and move are keyed by chat_id, not by a board path.
     */
    @PUT("agent/tasks/{chat_id}")
    suspend fun updateTask(
        @Path("chat_id") chatId: String,
        @Body request: UpdateTaskRequest,
    ): Response<TaskItem>

    @DELETE("agent/tasks/{chat_id}")
    suspend fun deleteTask(@Path("chat_id") chatId: String): Response<Unit>

    /**
     * Only column_id is required in the body; board_id and position may be null.
     */
    @PUT("agent/tasks/{chat_id}/move")
    suspend fun moveTask(
        @Path("chat_id") chatId: String,
        @Body request: MoveTaskRequest,
    ): Response<Unit>
}
