/*
 * Runs a foreground WorkManager job that opens a Samsung Health data store connection and, once it
 * connects, has SHealthReader sync all data. doWork first posts an ongoing notification built from
 * the JSON notification config passed as input, creating its channel on Android 8 and later, and
 * only then starts the connection. The store and the reader are built lazily on first use inside
 * doWork, and syncAll runs from the connection listener rather than from doWork itself.
 */
package com.tordevo.shealth

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataStore

class BackgroundWorker(
    private val context: Context,
    parameters: WorkerParameters
): CoroutineWorker(context, parameters) {
    /**
     * Lazy so that connectionListener, declared further down, is already initialized when the
     * store is first built.
     */
    private val healthDataStore: HealthDataStore by lazy { HealthDataStore(context, connectionListener) }
    private val healthReader by lazy { SHealthReader(context, healthDataStore) }
    /**
     * Parsed once per worker from the "config" input string; a missing value or the JSON null
     * falls back to the default config, and a malformed value throws when the worker is constructed.
     */
    private val notificationConfig = Gson().fromJson(
        inputData.getString("config"),
        HealthConnector.NotificationConfig::class.java
    ) ?: HealthConnector.NotificationConfig()

    private val connectionListener = object : HealthDataStore.ConnectionListener {
        override fun onConnected() {
            healthReader.syncAll()
        }

        override fun onConnectionFailed(error: HealthConnectionErrorResult) {
        }

        override fun onDisconnected() {
        }
    }

    private fun createForegroundInfo(): ForegroundInfo {
        // Notification channels exist only from API 26; older versions ignore the builder's
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        val notification =
            NotificationCompat.Builder(context, notificationConfig.channelId)
                .setContentTitle(notificationConfig.title)
                .setContentText(notificationConfig.text)
                .setSmallIcon(notificationConfig.iconResId)
                .setOngoing(true)
                .build()

        // A fixed id, so each run reuses the same notification slot.
        return ForegroundInfo(1, notification)
    }

    private fun createNotificationChannel() {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            manager.createNotificationChannel(NotificationChannel(
                notificationConfig.channelId,
                notificationConfig.channelName,
                NotificationManager.IMPORTANCE_MIN
            ))
    }

    override suspend fun doWork(): Result {
        val foregroundInfo = createForegroundInfo()
        // Promotes the work to a foreground service before the connection starts.
        setForeground(foregroundInfo)
        try {
            healthDataStore.connectService()

            // Success is reported as soon as connectService returns; only an exception thrown by
            // it yields failure.
            return Result.success()
        } catch (e: Exception) {
            return Result.failure()
        }
    }
}
