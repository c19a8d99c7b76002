/*
 * Exercises single helpers of the app under Robolectric without opening its screens: the static
 * session store in UserSessionManager, the Google sign-in API round trip through intents, the maps
 * that model classes hand to the databases, bitmap scaling, the storage permission check and the
 * autocomplete adapter's filter. Each test builds its own inputs. The session test reads and
 * writes through UserSessionManager's static methods only after one instance has been constructed
 * with the application.
 */
package com.velrilix.ipsum;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzf;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.database.ServerValue;
import com.google.firebase.firestore.FieldValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import static com.velrilix.ipsum.UserSessionManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The Robolectric application of the current test, passed wherever a Context is needed.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The stored-nothing state: the string getter gives null for dp_url but the empty string for
     * uid, so its default depends on the key; the login flag reads false and count reads 0.
     */
    static void assertDefaults() {
        assertNull(getUserDetailString("dp_url"));
        assertEquals("", getUserDetailString("uid"));
        assertFalse(getUserDetailBoolean("IsUserLoggedIn"));
        assertEquals(0, (int) getUserDetailInteger("count"));
    }

    @Test
    public void sessionDefaultsAndLogoutClearsAll() {
        // The instance is thrown away, so only what the constructor does matters before the static
        // calls below.
        new UserSessionManager(app);
        assertDefaults();
        createUserLoginSession("ann@example.com", "u1");
        saveUserData("dp_url", "file:///p.jpg");
        saveUserData("count", 3);
        assertTrue(getUserDetailBoolean("IsUserLoggedIn"));
        // Logout must reset every key assertDefaults checks, including dp_url and count saved
        // through saveUserData, not only the login flag.
        logoutUserSP();
        assertDefaults();
    }

    @Test
    public void signInApiIntentResultSignOutAndRevoke() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("client").requestEmail().build();
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Auth.GOOGLE_SIGN_IN_API, options).build();
        // Checked by identity: the options given to the client come back as the same object inside
        // the sign-in intent's extras.
        assertSame(options, Auth.GoogleSignInApi.getSignInIntent(client).getParcelableExtra(zzf.EXTRA_OPTIONS));

        GoogleSignInAccount account = GoogleSignInAccount.create("t1", "ann@example.com", "Ann", null);
        Intent chosen = new Intent().putExtra(zzf.EXTRA_ACCOUNT, account);
        assertSame(account, Auth.GoogleSignInApi.getSignInResultFromIntent(chosen).getSignInAccount());
        // Adding a cancelled status to the same intent makes the result fail even though the
        // account extra is still there.
        chosen.putExtra(zzf.EXTRA_STATUS, CommonStatusCodes.CANCELED);
        assertFalse(Auth.GoogleSignInApi.getSignInResultFromIntent(chosen).isSuccess());

        // await blocks until the pending result is ready; here both sign-out and revoke report
        // success.
        assertTrue(Auth.GoogleSignInApi.signOut(client).await().isSuccess());
        assertTrue(Auth.GoogleSignInApi.revokeAccess(client).await().isSuccess());
    }

    @Test
    public void modelsMapTimesToServerTimestamps() {
        // Whatever times are passed positionally, the timeStamp and rating entries of these maps
        // are checked below to hold the server placeholder instead.
        Map<String, Object> post = new ModelPosts("u", "Ann", "", "UCL", "Q?", 5L, false, 0, 0, 0, 0, 0, 7L).toMap();
        Map<String, Object> reply = new ModelReplies("u", "Ann", "", "UCL", "A", 5L, "", "", 0, 0, 0, 7L, "r", "q").toMap();
        ModelProfile profile = new ModelProfile("u", "Ann", "", "Asia | Japan", "UTokyo", "Physics", "IITD", "TUM",
                "e", "t", "2016", "Dr Sato", "1", 3, 0, 0, "");
        for (Object time : new Object[]{post.get("timeStamp"), post.get("rating"), reply.get("timeStamp"),
                reply.get("rating"), profile.toMap().get("lastUsedTime")}) {
            // assertSame, not equals: the ServerValue.TIMESTAMP constant itself is stored, so the
            // database writes its own clock on save.
            assertSame(ServerValue.TIMESTAMP, time);
        }
        // The Firestore map uses a FieldValue sentinel for the same field rather than the Realtime
        // Database placeholder.
        assertTrue(profile.toMapFireStore().get("lastUsedTime") instanceof FieldValue);
    }

    /**
     * Scales a blank ARGB bitmap of the given size with a limit of 720 and returns the result as
     * {width, height}.
     */
    static int[] scaled(int width, int height) {
        Bitmap b = ActivityMain.scaleDown(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), 720, true);
        return new int[]{b.getWidth(), b.getHeight()};
    }

    @Test
    public void scaleDownKeepsBothSidesWithinTheMaxAndTheProportions() {
        // Worked: 1440x960 has 1440 as its larger side, factor 720/1440 = 0.5 gives 720x480;
        // 500x2000 uses 720/2000 = 0.36 and gives 180x720; 300x200 is already within 720 and is
        // left as it is.
        assertArrayEquals(new int[]{720, 480}, scaled(1440, 960));
        assertArrayEquals(new int[]{180, 720}, scaled(500, 2000));
        assertArrayEquals(new int[]{300, 200}, scaled(300, 200));
    }

    @Test
    public void checkPermissionAsksWithCode123WhenNotGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Denied first so that checkPermission has to ask, which the activity shadow records.
        shadowOf(app).denyPermissions(write);
        assertFalse(Utility.checkPermission(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 123 is the one RepliesTest later feeds back into
        // onRequestPermissionsResult.
        assertEquals(123, request.requestCode);
        assertArrayEquals(new String[]{write}, request.requestedPermissions);
        shadowOf(app).grantPermissions(write);
        assertTrue(Utility.checkPermission(activity));
    }

    /**
     * Filtering runs off the main thread: this polls every 10 ms for at most 300 rounds (about 3
     * s), idling the main looper so the completion callback can set done; on timeout it returns
     * quietly and the caller's assertions fail instead.
     */
    static void filter(CustomAutoCompleteAdapter adapter, String typed) throws InterruptedException {
        final boolean[] done = {false};
        adapter.getFilter().filter(typed, count -> done[0] = true);
        for (int i = 0; i < 300 && !done[0]; i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
    }

    @Test
    public void autoCompleteListsWordMatchesAndAlwaysTheFooterLast() throws Exception {
        CustomAutoCompleteAdapter adapter = new CustomAutoCompleteAdapter(app, android.R.layout.simple_list_item_1,
                new String[]{"MIT-Massachusetts Institute of Technology", "UCL-University College London"}, "Other");
        // "coll" matches the start of "College" inside the second entry, not the start of the
        // entry, and the footer follows the match.
        filter(adapter, "coll");
        assertEquals(2, adapter.getCount());
        assertEquals("UCL-University College London", adapter.getItem(0));
        assertEquals("Other", adapter.getItem(1));
        // With no match the footer still stays, as the only row.
        filter(adapter, "zzz");
        assertEquals(1, adapter.getCount());
        assertEquals("Other", adapter.getItem(0));
    }
}
