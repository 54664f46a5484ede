/*
 * One cached chat session, keyed by chatId. lastSyncedAt defaults to the epoch milliseconds at
 * which the object was built.
 */
package com.talratra.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey
    val chatId: String,
    val title: String?,
    val summary: String?,
    val assistantId: String?,
    val assistantName: String?,
    val isRunning: Boolean = false,
    val unreadCount: Int = 0,
    val createdAt: String?,
    val updatedAt: String?,
    val lastSyncedAt: Long = System.currentTimeMillis(),
)
