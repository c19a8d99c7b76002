package com.velrilix.ipsum;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.zzf;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Starts ActivityMain and signs in through the profile screen's Google button, as a user does. */
public class TestSupport {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the Realtime Database holds at path, read with a single-value listener. */
    public static DataSnapshot read(String path) {
        final DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return result[0];
    }

    public static ActivityMain start() {
        // Snackbars queue in one manager for the whole process: one that an earlier test left
        // showing would hold this test's back.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(TestSupport.class.getClassLoader(),
                "android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return activity;
    }

    public static void showTab(Activity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(position, false);
        idle();
    }

    /** Chooses a Google account for the Google button; returns the ActivityMain that is shown after. */
    public static ActivityMain signIn(ActivityMain activity, String name) {
        return signIn(activity, name, null);
    }

    /** As signIn(activity, name), for an account whose Google picture is at photoUrl. */
    public static ActivityMain signIn(ActivityMain activity, String name, String photoUrl) {
        showTab(activity, 2);
        activity.findViewById(R.id.google_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
        String email = name.toLowerCase().replace(' ', '.') + "@example.com";
        GoogleSignInAccount account = GoogleSignInAccount.create("token-" + email, email, name, photoUrl);
        shadow.receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra(zzf.EXTRA_ACCOUNT, account));
        idle();
        // The first sign-in restarts ActivityMain.
        Intent restart = shadow.getNextStartedActivity();
        if (restart == null) {
            return activity;
        }
        ActivityMain next = Robolectric.buildActivity(ActivityMain.class, restart).setup().get();
        idle();
        return next;
    }

    /** Waits up to 5 s (Snackbars queue) for a Snackbar with this text. */
    public static void assertSnackbar(Activity a, String text) {
        ViewGroup coordinator = a.findViewById(R.id.coordinatorLayout);
        for (int t = 0; t < 50; t++) {
            for (int i = 0; i < coordinator.getChildCount(); i++) {
                TextView s = coordinator.getChildAt(i).findViewById(R.id.snackbar_text);
                if (s != null && s.getText().toString().equals(text)) {
                    return;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("No Snackbar " + text);
    }
}
