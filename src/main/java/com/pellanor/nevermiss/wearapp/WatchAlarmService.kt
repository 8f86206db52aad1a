/*
 * Builds everything from what WatchAlarmStore holds at each start, never from the start intent, so
 * a start after the service was killed rebuilds the same alarm. Each notification button is a
 * broadcast to WatchActionReceiver that carries the stored alert id. onDestroy undoes what
 * onStartCommand set up.
 */
package com.pellanor.nevermiss.wearapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Rings the stored alarm: an ongoing foreground notification with its actions, and vibration until
 * the service is stopped. With nothing stored it stops itself.
 */
class WatchAlarmService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val state = WatchAlarmStore.read(this)
        // With no stored alarm, START_NOT_STICKY keeps the system from recreating the service.
        if (state == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The channel must exist before a notification can be posted to it; calling this again on
        // later starts is allowed for the same id.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Alarm", NotificationManager.IMPORTANCE_HIGH)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(state.title)
            .setContentText(state.body)
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .addAction(action(state, WatchActionReceiver.ACTION_DISMISS, "Dismiss"))
            .addAction(action(state, WatchActionReceiver.ACTION_SNOOZE, "Snooze"))
        // Open appears only when the phone sent a non-blank link, so an alarm without one shows
        // just Dismiss and Snooze.
        if (state.dismissActionUri.isNotBlank()) {
            notification.addAction(action(state, WatchActionReceiver.ACTION_OPEN, "Open"))
        }
        // The fixed id means a later start replaces this notification rather than adding a second
        // one.
        startForeground(NOTIFICATION_ID, notification.build())
        // Repeats from index 0 until cancel() in onDestroy.
        getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0))
        // Sticky, so a killed service is recreated; the null intent that may bring is never read.
        return START_STICKY
    }

    override fun onDestroy() {
        getSystemService(Vibrator::class.java)?.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * The request code is the action name's hash, which keeps the three PendingIntents apart;
     * UPDATE_CURRENT makes a rebuilt one carry the latest alert id.
     */
    private fun action(state: WatchAlarmState, action: String, label: String): Notification.Action {
        val intent = Intent(this, WatchActionReceiver::class.java)
            .setAction(action)
            .putExtra(WatchActionReceiver.EXTRA_ALERT_ID, state.alertId)
        val pending = PendingIntent.getBroadcast(
            this,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val icon = Icon.createWithResource(this, R.drawable.ic_notification)
        return Notification.Action.Builder(icon, label, pending).build()
    }

    companion object {
        private const val CHANNEL_ID = "alarm"
        private const val NOTIFICATION_ID = 1

        /**
         * After startForegroundService the service must call startForeground soon, which
         * onStartCommand does whenever an alarm is stored.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, WatchAlarmService::class.java))
        }
    }
}
