/*
 * Room queries over the sessions table. The two list queries return Flows that emit again whenever
 * the table changes, newest updatedAt first. The other calls are suspend reads, upserts,
 * single-column updates and deletes, all keyed by chatId.
 */
package com.talratra.android.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SessionDao {
    /**
     * updatedAt is stored as text, so rows sort as strings, and rows with a null updatedAt come
     * last under DESC.
     */
    @Query("SELECT * FROM sessions ORDER BY updatedAt DESC")
    fun getAllSessions(): Flow<List<SessionEntity>>

    @Query("SELECT * FROM sessions ORDER BY updatedAt DESC LIMIT :limit")
    fun getRecentSessions(limit: Int = 50): Flow<List<SessionEntity>>

    @Query("SELECT * FROM sessions WHERE chatId = :chatId")
    suspend fun getSession(chatId: String): SessionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: SessionEntity)

    /**
     * REPLACE overwrites any row with the same chatId, so a stored isRunning or unreadCount
     * becomes the passed entity's value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSessions(sessions: List<SessionEntity>)

    /**
     * Changes only this column, and a chatId with no row changes nothing.
     */
    @Query("UPDATE sessions SET isRunning = :running WHERE chatId = :chatId")
    suspend fun updateRunningState(chatId: String, running: Boolean)

    @Query("UPDATE sessions SET unreadCount = :count WHERE chatId = :chatId")
    suspend fun updateUnreadCount(chatId: String, count: Int)

    @Delete
    suspend fun deleteSession(session: SessionEntity)

    @Query("DELETE FROM sessions WHERE chatId = :chatId")
    suspend fun deleteByChatId(chatId: String)

    @Query("DELETE FROM sessions")
    suspend fun deleteAll()
}
