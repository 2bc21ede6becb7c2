/*
 * Android service that runs in the foreground and listens through a BootCompletedIntentReceiver
 * for unlock, screen, time, date, timezone and scheduled-update broadcasts. The receiver is
 * registered in onCreate and unregistered in onDestroy. The notification and its channel are built
 * on create, and startForeground is called only on Android O and later. onStartCommand returns
 * START_STICKY, and onDestroy hands off to Utils.restartBackgroundService, which schedules a new
 * start shortly after.
 */
package co.torrivik.screentime.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import co.torrivik.screentime.helpers.PublicMethod;

import java.util.concurrent.ScheduledExecutorService;

public class BackgroundService extends Service {

    BootCompletedIntentReceiver receiver = new BootCompletedIntentReceiver();
    /**
     * Same string as the receiver's constant, so the filter below matches broadcasts sent with
     * that action.
     */
    public String ACTION_SCHEDULED_UPDATE = BootCompletedIntentReceiver.ACTION_SCHEDULED_UPDATE;
    private ScheduledExecutorService notifyer = null;

    public BackgroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {

            // Screen on and off broadcasts reach only receivers registered at runtime like this
            // one, so they are heard only while the service is alive.
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(ACTION_SCHEDULED_UPDATE);
            registerReceiver(receiver, filter);
            Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), Utils.NOTIFICATION_CHANNEL_ID)
                    .setOngoing(false)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(PublicMethod.Companion.getNotifySmall())
                    .setContentTitle("Stay Away Service")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .setContentText("its running in the background for better performance.")
                    .setChannelId(Utils.NOTIFICATION_CHANNEL_ID)
                    .build();

            // Below O there are no channels and startForeground is skipped, so the service runs
            // there as an ordinary started service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel channel = new NotificationChannel(
                        Utils.NOTIFICATION_CHANNEL_ID,
                        "Stay Away Service",
                        NotificationManager.IMPORTANCE_LOW
                );
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                channel.setShowBadge(false);
                channel.enableVibration(false);
                channel.enableLights(false);
                notificationManager.createNotificationChannel(channel);
                // Must come after createNotificationChannel, since on O and later a foreground
                // notification on a channel that was never created is rejected.
                startForeground(Utils.FOREGROUND_NOTIFICATION_ID, notification);
            }

        } catch (Exception e) {
            // Any failure above is only logged, so onCreate returns even if the receiver or the
            // foreground state was not set up.
            e.printStackTrace();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return START_STICKY;// let the system restart the service after it is killed
    }

    @Override
    public void onDestroy() {
        // Stops broadcasts from reaching the receiver once the service is gone.
        unregisterReceiver(receiver);

        if (notifyer != null) {
            notifyer.shutdownNow();
            notifyer = null;
            Log.e(">>>>", " notifyer.shutdownNow() ");
        }
        try {
            // Schedules a new start of this service about 50 ms later; errors are logged so
            // onDestroy still returns.
            Utils.restartBackgroundService(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
