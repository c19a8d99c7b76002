/*
 * Turns incoming push messages into system notifications. onMessageReceived handles the
 * notification payload with a fixed id, the app logo and no post key, and the data payload with
 * its own id, an icon downloaded from the given URL and a post key; a message carrying both posts
 * two notifications. sendMessageNotification picks the screen to open from the post key, builds a
 * PendingIntent keyed by the notification id, creates the "like" channel on Android O and later,
 * and posts the notification.
 */
package com.velrilix.ipsum;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velrilix.ipsum.feed.ActivityReplies;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationMessagingService extends FirebaseMessagingService {
    /**
     * Reassigned on every message, so it holds only the most recent large icon.
     */
    Bitmap bitmap;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null){
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            // Fixed id, so each new notification-payload message replaces the previous one shown
            // under that id.
            String message_id = "9";
            bitmap = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.logof);
            // An empty post key makes the tap open ActivityMain.
            String postKey = "";
            sendMessageNotification(title, body,message_id,bitmap,postKey);
        }if (remoteMessage.getData().size() > 0 ){
            String title = remoteMessage.getData().get("title");
            String body = remoteMessage.getData().get("body");
            String message_id = remoteMessage.getData().get("message_id");
            String icon = remoteMessage.getData().get("icon");
            // A missing key yields null, which is not equal to the empty string, so such a message
            // still opens ActivityReplies.
            String postKey = remoteMessage.getData().get("postKey");
            // The download runs on the calling thread; a missing or bad URL gives a null bitmap,
            // so the notification has no large icon.
            bitmap = getBitmapFromUrl(icon);
            sendMessageNotification(title,body,message_id,bitmap,postKey);
        }
    }

    private void sendMessageNotification(String title, String body, String message_id, Bitmap bitmap, final String postKey) {
            int notificationID = buildNotificationId(message_id);
            // The channel id must match the channel created below for Android O and later.
            NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(this,"like");
            Intent intent;
            if (!"".equals(postKey)){
            intent = new Intent(NotificationMessagingService.this, ActivityReplies.class);
            intent.putExtra("post_key", postKey);
            }else{
            intent = new Intent(NotificationMessagingService.this, ActivityMain.class); }
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK with it
            // clears the existing task so the target becomes its root.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The notification id is the request code, so each shown notification keeps its own
            // PendingIntent and post_key.
            PendingIntent pendingIntent = PendingIntent.getActivity(NotificationMessagingService.this, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setSmallIcon(R.drawable.logosmallicon)
                    .setLargeIcon(bitmap)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setColor(ContextCompat.getColor(NotificationMessagingService.this, R.color.colorPrimary))
                    .setAutoCancel(true);
            mBuilder.setContentIntent(pendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O; creating one with an existing id does not add a
            // second channel, so repeating this on every message is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationChannel channel = new NotificationChannel("like","Like", NotificationManager.IMPORTANCE_DEFAULT);
                try {
                    mNotificationManager.createNotificationChannel(channel);
                }catch (NullPointerException nlp){
                    nlp.printStackTrace();
                }
            }
        try {
            mNotificationManager.notify(notificationID, mBuilder.build());
        }catch (NullPointerException nlp){
            nlp.printStackTrace();
        }
    }

    /**
     * Turns message_id into the notification id: "42" gives 42, null gives 0, and a non-numeric
     * string makes parseInt throw NumberFormatException.
     */
    private int buildNotificationId(String id) {
        if (id != null) {
            return Integer.parseInt(id);
        } else
            return 0;
    }

    /**
     * Downloads and decodes an image in one blocking request, returning null when anything fails.
     */
    public Bitmap getBitmapFromUrl(String urlString) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.connect();
            // try-with-resources closes the stream and finally disconnects, on success and on
            // failure alike.
            try (InputStream in = con.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
