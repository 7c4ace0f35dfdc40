package calvotro.antykanarwroclaw.ui

import calvotro.antykanarwroclaw.CHANNEL_LOW_IMPORTANCE
import calvotro.antykanarwroclaw.NOTIFICATION_ID
import calvotro.antykanarwroclaw.R
import calvotro.antykanarwroclaw.wireless.BluetoothManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class NotificationService : Service() {

    companion object {
        private lateinit var notificationBuilder: NotificationCompat.Builder

        fun updateNotification(context: Context) {
            // Needs the builder created by a running service; called with no service instance ever
            // made, the lateinit property throws.
            notificationBuilder.setContentText(context.getString(R.string.notification_message_found))
            showNotification(context)
        }

        private fun showNotification(context: Context) {
            /**
             * Multiple invocations of notify(int, Notification) with the same id value and a
             * different Notification from any previous calls of the same method will cause a
             * notification to be updated. If the set of currently active notifications contains a
             * notification with the same id and tag, then it will be replaced by the new
             * notification.
             **/
            NotificationManagerCompat.from(context)
                .notify(NOTIFICATION_ID, notificationBuilder.build())
        }
    }

    init {
        // Runs on every instance, replacing the shared builder, so the companion always uses the
        // latest service's builder.
        notificationBuilder = NotificationCompat.Builder(this, CHANNEL_LOW_IMPORTANCE)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotification()
        BluetoothManager.search()
        // The superclass default decides the restart behaviour if the system kills the service.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        BluetoothManager.stopSearching()
        hideNotification()
    }

    private fun createNotification() {
        // Channels exist only from Android O; the same CHANNEL_LOW_IMPORTANCE id is passed to the
        // builder, so both must stay equal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_LOW_IMPORTANCE, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        // Tapping the action reopens MainActivity.
        val pendingIntent: PendingIntent = Intent(this, MainActivity::class.java)
            .let { notificationIntent ->
                PendingIntent.getActivity(this, 0, notificationIntent, 0)
            }

        notificationBuilder.setContentTitle(getText(R.string.notification_title))
            .setContentText(getText(R.string.notification_message))
            .setSmallIcon(R.drawable.logo)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .addAction(
                NotificationCompat.Action.Builder(
                    R.drawable.logo,
                    getString(R.string.notification_action), pendingIntent
                ).build()
            )

        // Uses NOTIFICATION_ID, the same as hideNotification, so later updates replace this
        // notification and cancel removes it.
        showNotification(this)
    }

    private fun hideNotification(){
        NotificationManagerCompat.from(this)
            .cancel(NOTIFICATION_ID)
    }

    /**
     * Started only with startService; binding is not supported.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
