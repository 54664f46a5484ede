/*
 * Wraps a Retrofit KanbanApi for boards, columns and tasks, turning each HTTP call into a Kotlin
 * Result. The api getter builds the service from ApiClient's base URL, OkHttp client and Moshi
 * instance, and caches it until the base URL changes. Each public method follows the same pattern:
 * call the endpoint, wrap the body (or Unit) on a 2xx response, and wrap an Exception carrying the
 * status code otherwise. Thrown errors also become failures, but CancellationException is
 * rethrown. Only getBoardTasks sends a locale, which it reads from SettingsStore on every call.
 */
package com.talratra.android.data.kanban

import android.util.Log
import com.talratra.android.core.network.ApiClient
import com.talratra.android.data.local.SettingsStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Singleton scope means one cached service instance is shared by every caller of this graph.
 */
@Singleton
class KanbanRepository @Inject constructor(
    private val apiClient: ApiClient,
    private val settingsStore: SettingsStore
) {
    /**
     * Takes only the first value the locale flow emits, suspending until one is available, then
     * maps that preference through SettingsStore.resolveLocale.
     */
    private suspend fun resolveLocale(): String {
        val pref = settingsStore.locale.first()
        return settingsStore.resolveLocale(pref)
    }
    /**
     * _api starts null, so the first access to api always builds a service; _apiBase records the
     * URL that instance was built with.
     */
    private var _api: KanbanApi? = null
    private var _apiBase: String = ""

    // Rebuilt whenever the configured base URL changes.
    private val api: KanbanApi
        get() {
            val base = apiClient.baseUrl
            // Rebuilds when nothing is cached or the current base URL differs from the stored one.
            // For example, switching baseUrl to another host yields a new service on the next
            // access, while repeated access with the same URL reuses it.
            if (_api == null || _apiBase != base) {
                _api = Retrofit.Builder()
                    .baseUrl(apiClient.baseUrl)
                    .client(apiClient.okHttpClient)
                    .addConverterFactory(MoshiConverterFactory.create(apiClient.moshi))
                    .build()
                    .create(KanbanApi::class.java)
                // The URL is stored only after the build succeeds. If Retrofit.Builder throws on a
                // malformed URL, the old value stays and the next access tries again; inside the
                // public methods that throw becomes a Result.failure.
                _apiBase = base
            }
            // This is non-null because the branch above assigns _api whenever it was null.
            return _api!!
        }

    suspend fun getBoards(): Result<List<BoardSummary>> {
        return try {
            val response = api.getBoards()
            if (response.isSuccessful) {
                // A 2xx response with no body makes !! throw NullPointerException, which the
                // Throwable catch below turns into a failure.
                Result.success(response.body()!!.boards)
            } else {
                Result.failure(Exception("Failed to load boards: ${response.code()}"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun getBoard(boardId: String): Result<Board> {
        Log.d("YAO_KB", "=== getBoard: boardId=$boardId ===")
        return try {
            val response = api.getBoard(boardId)
            Log.d("YAO_KB", "getBoard HTTP ${response.code()}")
            if (response.isSuccessful) {
                val board = response.body()!!
                Log.d("YAO_KB", "getBoard OK: name=${board.name}, columns=${board.columns.size}")
                // Logs each column at debug level for diagnostics only; the board is returned
                // unchanged.
                for (col in board.columns) {
                    Log.d("YAO_KB", "  column: id=${col.columnId}, name=${col.name}, pos=${col.position}")
                }
                Result.success(board)
            } else {
                // A null error body logs as empty text. The body appears in the log here but not
                // in the failure message.
                val errBody = response.errorBody()?.string() ?: ""
                Log.e("YAO_KB", "getBoard FAIL: ${response.code()} body=$errBody")
                Result.failure(Exception("Failed to load board: ${response.code()}"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun getBoardTasks(boardId: String): Result<List<TaskItem>> {
        // The locale is read outside the try, so an exception from SettingsStore reaches the
        // caller directly instead of becoming a failure.
        val locale = resolveLocale()
        Log.d("YAO_KB", "=== getBoardTasks: boardId=$boardId locale=$locale ===")
        return try {
            val response = api.getBoardTasks(boardId, locale)
            Log.d("YAO_KB", "getBoardTasks HTTP ${response.code()}")
            if (response.isSuccessful) {
                val taskList = response.body()!!
                Log.d("YAO_KB", "getBoardTasks OK: total=${taskList.total}, tasks=${taskList.tasks.size}")
                for (task in taskList.tasks) {
                    Log.d("YAO_KB", "  task: chatId=${task.chatId}, columnId=${task.columnId}, title=${task.title}, status=${task.runStatus}")
                }
                // Only the task list is returned; the total reported by the server is dropped
                // after logging.
                Result.success(taskList.tasks)
            } else {
                val errBody = response.errorBody()?.string() ?: ""
                Log.e("YAO_KB", "getBoardTasks FAIL: ${response.code()} body=$errBody")
                // Unlike the other methods, this failure message includes the raw error body.
                Result.failure(Exception("Failed to load tasks: ${response.code()} body=$errBody"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * icon and color default to null and are passed into CreateBoardRequest as given.
     */
    suspend fun createBoard(name: String, icon: String? = null, color: String? = null): Result<Board> {
        return try {
            val response = api.createBoard(CreateBoardRequest(name, icon, color))
            if (response.isSuccessful) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception("Failed to create board: ${response.code()}"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Success carries Unit; any response body is ignored.
     */
    suspend fun deleteBoard(boardId: String): Result<Unit> {
        return try {
            val response = api.deleteBoard(boardId)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Failed to delete board: ${response.code()}"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun createColumn(boardId: String, name: String): Result<BoardColumn> {
        return try {
            val response = api.createColumn(boardId, CreateColumnRequest(name))
            if (response.isSuccessful) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception("Failed to create column: ${response.code()}"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun createTask(assistantId: String, title: String, boardId: String, columnId: String): Result<TaskItem> {
        return try {
            val response = api.createTask(CreateTaskRequest(title, assistantId, boardId, columnId))
            if (response.isSuccessful) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception("Failed to create task: ${response.code()}"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * position defaults to null and is sent in MoveTaskRequest as given, alongside the target
     * columnId.
     */
    suspend fun moveTask(chatId: String, columnId: String, position: Int? = null): Result<Unit> {
        return try {
            val response = api.moveTask(chatId, MoveTaskRequest(columnId = columnId, position = position))
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Failed to move task: ${response.code()}"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun updateTaskAssistant(chatId: String, assistantId: String): Result<TaskItem> {
        return try {
            // Only assistantId is set by name here, and the updated TaskItem from the response
            // body is returned.
            val response = api.updateTask(chatId, UpdateTaskRequest(assistantId = assistantId))
            if (response.isSuccessful) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception("Failed to update task assistant: ${response.code()}"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

}
