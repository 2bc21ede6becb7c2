/*
 * Receives Firebase Cloud Messaging pushes, saves the refreshed token and each message's post URL
 * through App.application.memory, and turns each message into a system notification.
 * onMessageReceived reads the title and text from the data payload and falls back to the
 * notification payload. It then picks the tap target: a sender containing "stayaway_newsletter"
 * opens NewsletterViewActivity, and any other sender opens splash. That choice is written to the
 * shared pIntent field, which has to be set before showNotification runs. When an image URL is
 * present, Glide loads it and the notification is posted from Glide's callback, with the picture
 * only if loading succeeded.
 */
package co.torrivik.screentime.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import co.torrivik.screentime.NewsletterViewActivity;
import co.torrivik.screentime.R;
import co.torrivik.screentime.controllers.App;
import co.torrivik.screentime.helpers.PublicMethod;
import co.torrivik.screentime.splash;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.kochava.base.Tracker;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    PendingIntent pIntent=null;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("newToken", "token refreshed");

        // Null or empty tokens are not saved, so the previously stored token stays in place.
        if (token != null && !token.isEmpty()) {
            App.application.memory.saveString("fcm_token", token);
        }

    }


    @Override
    public void onMessageReceived(RemoteMessage message) {


        super.onMessageReceived(message);
        Log.e(">>>>>", new Gson().toJson(message) + "...");

        Log.d("jdoe", message.getFrom());
        if (message.getNotification() != null && message.getNotification().getTitle() != null) {
            Log.d("jdoe", message.getNotification().getTitle());
        }


        // This runs for every message, so a message without news_post_url passes null to
        // saveString.
        App.application.memory.saveString("post_url", message.getData().get("news_post_url"));

        // Any exception while building or posting the notification is only printed, and no
        // notification appears for that message.
        try {


            String title = message.getData().get("title");
            String text = message.getData().get("message");
            if (text == null && message.getNotification() != null) {
                text = message.getNotification().getBody();
            }
            if (title == null && message.getNotification() != null) {
                title = message.getNotification().getTitle();
            }
            String image = message.getData().get("image");

            // contains matches any sender string that holds this text, for example a topic path
            // that includes it.
            if (message.getFrom() != null && message.getFrom().contains("stayaway_newsletter")) {
                callNewsLetter();
            } else {
                callSplash();
            }

            if (image != null && image.length() > 0) {
                // Final copies are needed because title and text are reassigned above, and the
                // anonymous Glide target can only capture effectively final locals.
                String finalTitle = title;
                String finalMessage = text;
                Glide.with(this)
                        .asBitmap()
                        .load(image)
                        .into(new SimpleTarget<Bitmap>() {

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                                // The pIntent field is read when the bitmap arrives, not when the
                                // load started.
                                showNotification(finalTitle, finalMessage, resource, pIntent);

                            }


                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                // A failed image load still posts the notification, using the
                                // text-only layout.
                                showNotification(finalTitle, finalMessage, null, pIntent);
                            }
                        });

            } else {
                showNotification(title, text, null, pIntent);
            }

        } catch (Exception e) {

            e.printStackTrace();

        }


    }

    private void callSplash() {
        Intent intent = new Intent(this, splash.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, each message reuses the same splash
        // PendingIntent instead of creating a new one.
        pIntent = PendingIntent.getActivity( this, 0, intent ,PendingIntent.FLAG_UPDATE_CURRENT);

    }

    private void callNewsLetter() {

        Intent intent = new Intent(MyFirebaseMessagingService.this, NewsletterViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The flag is passed as the string "1", not as a boolean.
        intent.putExtra("isBlogPost", "1");
        pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    private void showNotification(String title, String text, Bitmap image, PendingIntent pIntent) {


        RemoteViews remoteViews;

        // A bitmap selects the layout with an image view and makes that view visible. Without one,
        // the simple layout is used.
        if (image != null) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);
            remoteViews.setImageViewBitmap(R.id.img, image);
            remoteViews.setViewVisibility(R.id.img, View.VISIBLE);
        } else {
            remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification_simple);
        }

        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.msg, text);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(PublicMethod.Companion.getNotifySmall())
                .setChannelId(PublicMethod.Companion.getNOTIFY_ID())
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setTicker("New safety tips from Stay Away..")
                .setColorized(true)
                .setCustomBigContentView(remoteViews)
                .setColor(getResources().getColor(R.color.Lightblue))
                .setAutoCancel(true);

        if (image != null) {
            notificationBuilder.setLargeIcon(image);
        }


        // In the pattern {1000, 1000}, the first value is a one-second delay and the second is one
        // second of vibration. The lights are on for 500 ms and off for 500 ms.
        notificationBuilder.setVibrate(new long[]{1000, 1000});
        notificationBuilder.setLights(getResources().getColor(R.color.Lightblue), 500, 500);
        Notification notification = notificationBuilder.build();

        notification.vibrate = new long[]{1000, 1000};
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every notification, named after the message's title. Creating
        // an existing channel id again only updates its name and description, so the importance
        // set by the first call stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // this request for oreo for push notification
            String channelId = PublicMethod.Companion.getNOTIFY_ID();

            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    title,
                    NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription(text);
            channel.setShowBadge(true);
            channel.enableVibration(true);
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);


        }
        // The millisecond clock is cut down to int, so messages posted at different milliseconds
        // get different ids and do not replace each other. For example, two messages one second
        // apart get ids 1000 apart.
        int notificationId = (int) (System.currentTimeMillis());
        notificationManager.notify(notificationId, notification);
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // isInteractive is used from API 20 on, and isScreenOn on older devices.
            boolean isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn(); // check if screen is on
            if (!isScreenOn) {
                // The timed acquire releases the wake lock by itself after 3000 ms, so no release
                // call is needed.
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
                wakeLock.acquire(3000); //set your time in milliseconds
            }


            // The tracking event is sent only after the power check. If that check throws, the
            // empty catch means the event is not sent.
            Tracker.sendEvent(new Tracker.Event(13)
                    .setName("firebase_notifcation"));

        } catch (Exception e) {

        }
    }

}
