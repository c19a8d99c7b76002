/*
 * Feeds intents shaped like incoming messaging traffic to the app's messaging and instance-id
 * services, then inspects what the NotificationManager shadow recorded. receive starts the
 * messaging service, fetches the notification by the expected id and checks that its channel
 * exists; opens unwraps a notification's PendingIntent into the intent a tap would start. The
 * token test checks the database through TestSupport once while signed out and once after a
 * sign-in.
 */
package com.velrilix.ipsum;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.velrilix.ipsum.feed.ActivityReplies;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    static Notification receive(Intent message, int id) {
        // A fresh service is built and started for every message.
        Robolectric.buildService(NotificationMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The id given must be the one the service posts under; otherwise this is null and the
        // channel lookup below throws.
        Notification n = shadowOf(manager).getNotification(id);
        // Posted to a channel that exists, or the system drops it.
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
        return n;
    }

    static Intent opens(Notification notification) {
        // The intent saved in the PendingIntent shadow is what a tap on the notification would
        // launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void notificationMessageOpensActivityMainUnderId9() {
        // The gcm.notification keys make this a notification message; it is expected under id 9
        // and opens ActivityMain.
        Notification n = receive(new Intent(FirebaseMessagingService.ACTION)
                .putExtra("gcm.notification.title", "New question")
                .putExtra("gcm.notification.body", "Where is the library?"), 9);
        assertEquals("New question", shadowOf(n).getContentTitle());
        assertEquals(ActivityMain.class.getName(), opens(n).getComponent().getClassName());
    }

    @Test
    public void dataMessageOpensThePostsRepliesUnderItsMessageId() {
        // A data message: message_id "42" becomes the notification id and postKey is handed on as
        // the post_key extra.
        Notification n = receive(new Intent(FirebaseMessagingService.ACTION).putExtra("title", "Ann replied")
                .putExtra("body", "Second floor").putExtra("message_id", "42").putExtra("postKey", "-Kpost1"), 42);
        assertEquals("Ann replied", shadowOf(n).getContentTitle());
        Intent target = opens(n);
        assertEquals(ActivityReplies.class.getName(), target.getComponent().getClassName());
        assertEquals("-Kpost1", target.getStringExtra("post_key"));
        // Equality on getFlags means exactly these two flags are set, no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, target.getFlags());
        // Without a message_id the id is 0.
        n = receive(new Intent(FirebaseMessagingService.ACTION).putExtra("title", "Bob replied").putExtra("postKey", "-Kpost2"), 0);
        assertEquals("Bob replied", shadowOf(n).getContentTitle());
        // The older notification still opens its own post.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Posting under id 0 neither replaced nor changed the notification under 42, so each keeps
        // its own post key.
        assertEquals("-Kpost1", opens(shadowOf(manager).getNotification(42)).getStringExtra("post_key"));
    }

    @Test
    public void refreshedTokenIsStoredForTheSignedInUserOnly() {
        Intent refresh = new Intent(FirebaseInstanceIdService.ACTION);
        // Token refresh while no one is signed in.
        Robolectric.buildService(NotificationInstanceIdService.class, refresh).create().startCommand(0, 1);
        TestSupport.idle();
        // Nothing is written under users when no one is signed in.
        assertNull(TestSupport.read("users").getValue());

        TestSupport.signIn(TestSupport.start(), "Ann Lee");
        Robolectric.buildService(NotificationInstanceIdService.class, refresh).create().startCommand(0, 1);
        TestSupport.idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // After sign-in the current instance-id token is stored at users/UID/pushToken.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), TestSupport.read("users/" + uid + "/pushToken").getValue());
    }
}
