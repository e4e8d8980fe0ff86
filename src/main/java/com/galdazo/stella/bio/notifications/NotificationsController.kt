/*
 * Shows one status notification for the connected device and keeps it current by listening to
 * device state events. A connect event or a channel status change rebuilds the notification with
 * the number of connected channels. A disconnect cancels it. The notification channel is
 * registered once, at construction. Every post and cancel uses the same NOTIFICATION_ID, so each
 * update replaces the previous notification rather than adding another.
 */
package com.galdazo.stella.bio.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.activities.MainActivity
import com.galdazo.stella.bio.driver.ChannelsStatus
import com.galdazo.stella.bio.driver.DeviceInfo
import com.galdazo.stella.bio.driver.DeviceStateListener
import com.galdazo.stella.bio.driver.DeviceStats
import com.galdazo.stella.bio.driver.IDeviceService

class NotificationsController(var context: Context, var service: IDeviceService) : DeviceStateListener {
    companion object {
        /**
         * Using one fixed id lets hide cancel whatever updateNotification last posted.
         */
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "stella.bio"
    }

    init {
        createChannel()
    }

    private fun createChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.channel_name)
            val description = context.getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showNotification(builder: NotificationCompat.Builder) {
        with(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
            notify(NOTIFICATION_ID, builder.build())
        }
    }

    private fun updateNotification(status: ChannelsStatus) {
        // Connection is checked again here, so a channel status event arriving after a disconnect
        // removes the notification instead of reposting it.
        if (!service.isConnected()) {
            hide()
            return
        }

        // For example, with three channels of which two are connected, count is 2. That value both
        // selects the plural form and fills its placeholder.
        val count = status.channels.filter { it.connected }.count()
        val builder = buildNotification()
        builder.setContentText(
                context.getResources().getQuantityString(
                        R.plurals.connected_notification, count, count))
        showNotification(builder)
    }

    private fun buildNotification(): NotificationCompat.Builder {
        val notifyIntent = Intent(context, MainActivity::class.java)
        // This ensures that navigating backward from the Activity leads out of your
        // app to the Home screen.
        val stackBuilder = TaskStackBuilder.create(context)
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity::class.java)
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notifyIntent)
        // With request code 0 and FLAG_UPDATE_CURRENT, each rebuild reuses the same PendingIntent
        // and updates it rather than creating another.
        val notifyPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(notifyPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle(context.getString(R.string.notification_app_name,
                        service.getDeviceInfo()?.name))
                .setOnlyAlertOnce(true)
        return builder
    }

    fun hide() {
        with(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
            cancel(NOTIFICATION_ID)
        }
    }

    /**
     * The passed deviceInfo is not used; the channel status is read from the service instead.
     */
    override fun onConnected(deviceInfo: DeviceInfo?) {
        updateNotification(service.getChannelsStatus())
    }

    override fun onDisconnected() {
        hide()
    }

    /**
     * Readiness, synchronization and stats don't change what the notification shows.
     */
    override fun onReady() {
    }

    override fun onSynchronizing() {
    }

    override fun onChannelStatusChanged(channelsStatus: ChannelsStatus) {
        updateNotification(channelsStatus)
    }

    override fun onStats(stats: DeviceStats?) {
    }

}
