/*
 * Posts the app's notifications. On first construction it registers three channels of high,
 * default and low importance. Each show method checks the notification permission, builds a
 * notification on one of those channels and posts it under an ID taken from a string's hash code.
 */
package com.talratra.android.core.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * A single instance holds the application context, so the channels are registered once per
 * process.
 */
@Singleton
class NotificationHelper @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Channel IDs used by the builders below must match the IDs registered in createChannels.
     */
    companion object {
        const val CHANNEL_TASK = "task_updates"
        const val CHANNEL_MAIL = "mail_notifications"
        const val CHANNEL_SYSTEM = "system"
    }

    /**
     * This runs in the constructor, so the channels exist before any show method can post.
     */
    init { createChannels() }

    private fun createChannels() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val taskChannel = NotificationChannel(CHANNEL_TASK, "Task Updates", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Task status updates and completions"
        }
        manager.createNotificationChannel(taskChannel)
        val mailChannel = NotificationChannel(CHANNEL_MAIL, "Inbox Notifications", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "New inbox messages and notifications"
        }
        manager.createNotificationChannel(mailChannel)
        val sysChannel = NotificationChannel(CHANNEL_SYSTEM, "System", NotificationManager.IMPORTANCE_LOW).apply {
            description = "System status and connection updates"
        }
        manager.createNotificationChannel(sysChannel)
    }

    /**
     * chatId's hash code serves as both the PendingIntent request code and the notification ID. A
     * second completion for the same chat therefore replaces the earlier notification instead of
     * stacking.
     */
    fun showTaskCompleted(taskTitle: String, chatId: String) {
        if (!hasPermission()) return
        // Tapping opens the app's launcher activity. FLAG_UPDATE_CURRENT refreshes a matching
        // pending intent, and FLAG_IMMUTABLE stops other apps from altering it.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val pending = PendingIntent.getActivity(context, chatId.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, CHANNEL_TASK)
            .setContentTitle("Task Completed")
            .setContentText(taskTitle)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            .build()
        NotificationManagerCompat.from(context).notify(chatId.hashCode(), notification)
    }

    fun showNewMail(subject: String) {
        if (!hasPermission()) return
        val notification = NotificationCompat.Builder(context, CHANNEL_MAIL)
            .setContentTitle("New Inbox Message")
            .setContentText(subject)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // The ID is the subject's hash, so two messages with the same subject show as one
        // notification, with the newer replacing the older.
        NotificationManagerCompat.from(context).notify(subject.hashCode(), notification)
    }

    /**
     * POST_NOTIFICATIONS became a runtime permission in API 33, and below that posting needs no
     * grant.
     */
    private fun hasPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else true
    }
}
