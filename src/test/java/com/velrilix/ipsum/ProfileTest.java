/*
 * Runs the profile tab of ActivityMain (tab index 2) end to end, with the app started and signed
 * in through TestSupport. The tests cover Google sign-in and sign-out, the error dialogs for a
 * cancelled or rejected sign-in result, loading a saved profile into the form, saving an edited
 * one to the Realtime Database, Firestore, the session store and messaging topics, and the
 * university autocomplete with its "Other" suggestion dialog. FIELDS and VALUES are parallel
 * arrays: the view FIELDS[i] is expected to show VALUES[i].
 */
package com.velrilix.ipsum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.zzf;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velrilix.ipsum.feed.ActivityProfileWithFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import static com.velrilix.ipsum.TestSupport.idle;
import static com.velrilix.ipsum.TestSupport.read;
import static com.velrilix.ipsum.UserSessionManager.getUserDetailString;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * Carries the size segment s96-c, which sign-in turns into s512-c before storing dp_url, as
     * the first test checks.
     */
    static final String PHOTO = "file:///none/s96-c/photo.jpg";
    /**
     * Same order as VALUES; both arrays must change together.
     */
    static final int[] FIELDS = {R.id.country, R.id.un1, R.id.un2, R.id.un3, R.id.un4, R.id.year, R.id.supervisor};
    static final String[] VALUES = {"Asia | Japan", "UTokyo-University of Tokyo", "Physics", "IITD", "TUM", "2016", "Dr Sato"};

    static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static ActivityMain signedIn() {
        // Signs in with a photo URL and selects tab 2, the profile tab.
        ActivityMain a = TestSupport.signIn(TestSupport.start(), "Ann Lee", PHOTO);
        TestSupport.showTab(a, 2);
        return a;
    }

    @Test
    public void googleSignInShowsTheProfileWithMyPostsAndSignOutFromTheMenuEndsIt() throws Exception {
        ActivityMain a = signedIn();
        String ann = uid();
        assertEquals(View.GONE, shown(a, R.id.notloggedin));
        assertEquals("Ann Lee", text(a, R.id.txt_name));
        assertEquals("ann.lee@example.com", read("users/" + ann + "/email").getValue());
        assertEquals("Ann Lee", read("users/" + ann + "/userName").getValue());
        // The session keeps the picture URL with s96-c changed to s512-c.
        assertEquals("file:///none/s512-c/photo.jpg", getUserDetailString("dp_url"));
        AppLauncher.save(a, "profile-signed-in");
        a.findViewById(R.id.my_post).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityProfileWithFeed.class.getName(), started.getComponent().getClassName());
        // My posts opens the profile feed screen for the signed-in uid.
        assertEquals(ann, started.getStringExtra("uid"));

        shadowOf(a).clickMenuItem(R.id.action_sign_out);
        // Sign-out finishes asynchronously; idle lets it complete before auth and the session are
        // checked.
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The session uid goes back to the empty string, the same value a fresh session gives.
        assertEquals("", getUserDetailString("uid"));
        assertEquals(View.GONE, shown(a, R.id.loggedin));

        // The same activity can sign a second account in after sign-out, and that account gets its
        // own users node.
        TestSupport.signIn(a, "Bob Ray", PHOTO);
        assertNotEquals(ann, uid());
        assertEquals("Bob Ray", read("users/" + uid() + "/userName").getValue());
    }

    @Test
    public void cancelledChoiceOrRejectedTokenShowsAnError() {
        ActivityMain a = TestSupport.start();
        // An account whose id token is empty; even when returned with RESULT_OK, authentication
        // fails.
        Intent rejected = new Intent().putExtra(zzf.EXTRA_ACCOUNT, GoogleSignInAccount.create("", "x@example.com", "X", null));
        String[] messages = new String[2];
        // Round 0 cancels the picker, round 1 returns the account above; each round reopens the
        // tab, starts sign-in and records the latest alert dialog's message.
        for (int i = 0; i < 2; i++) {
            TestSupport.showTab(a, 2);
            a.findViewById(R.id.google_button).performClick();
            ShadowActivity shadow = shadowOf(a);
            // Answers the sign-in activity the button started, with the same intent that was
            // started.
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
                    i == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, i == 0 ? null : rejected);
            idle();
            messages[i] = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        }
        // A cancelled choice and a failed authentication show different messages.
        assertEquals(a.getString(R.string.googleError), messages[0]);
        assertEquals(a.getString(R.string.authFailed), messages[1]);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, shown(a, R.id.notloggedin));
    }

    @Test
    public void savedProfileIsLoadedAfterSignInAndTheFillInCardGoes() {
        ActivityMain a = signedIn();
        // A new profile shows the fill-in card; its OK button hides it.
        assertEquals(View.VISIBLE, shown(a, R.id.please));
        a.findViewById(R.id.pleaseOkButton).performClick();
        assertEquals(View.GONE, shown(a, R.id.please));

        // Writes a whole profile under users/UID in one update, as a past save would have; the 7
        // passed here becomes the "Profile views: 7" line below.
        FirebaseDatabase.getInstance().getReference().updateChildren(Collections.singletonMap("users/" + uid(),
                (Object) new ModelProfile(uid(), "Ann Lee", PHOTO, VALUES[0], VALUES[1], VALUES[2], VALUES[3], VALUES[4],
                        "ann.lee@example.com", "t", VALUES[5], VALUES[6], "1", 7, 0, 0, "").toMap()));
        // The signed-in user opens the app again.
        a = TestSupport.start();
        // The freshly started activity reads the saved node while it is created.
        TestSupport.showTab(a, 2);
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(VALUES[i], text(a, FIELDS[i]));
        }
        // A loaded university carries no error flag, unlike a typed one.
        assertNull(((EditText) a.findViewById(R.id.un1)).getError());
        assertEquals("Profile views: 7", text(a, R.id.viewCount));
        // Loading also copies the year into the session key intern and the first university into
        // current_university.
        assertEquals("2016", getUserDetailString("intern"));
        assertEquals(VALUES[1], getUserDetailString("current_university"));
        // The card is decided when the screen is made: gone the next time, with the session filled.
        assertEquals(View.GONE, shown(TestSupport.start(), R.id.please));
    }

    @Test
    public void editedProfileIsSavedToBothDatabasesTheSessionAndTopics() {
        // An account with no Google picture.
        ActivityMain a = TestSupport.signIn(TestSupport.start(), "Ann Lee");
        TestSupport.showTab(a, 2);
        // The editText view toggles edit mode: this click enters it and the one below saves.
        a.findViewById(R.id.editText).performClick();
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) a.findViewById(FIELDS[i])).setText(VALUES[i]);
        }
        // Typed, not picked: the field is flagged, but the save does not check it.
        assertNotNull(((EditText) a.findViewById(R.id.un1)).getError());
        // The second click saves; idle waits for the database writes.
        a.findViewById(R.id.editText).performClick();
        idle();

        DataSnapshot user = read("users/" + uid());
        assertEquals("Asia | Japan", user.child("country").getValue());
        assertEquals(VALUES[1], user.child("cUid").getValue());
        assertEquals("ann.lee@example.com", user.child("email").getValue());
        // The account has no Google picture, so dpUrl is saved as the empty string.
        assertEquals("", user.child("dpUrl").getValue());
        // Read back as Long: the server placeholder has been resolved to a millisecond time.
        assertTrue(user.child("lastUsedTime").getValue() instanceof Long);
        // The Firestore document is found by its uid field; its lastUsedTime comes back as a Date
        // from the FieldValue sentinel.
        QueryDocumentSnapshot doc = FirebaseFirestore.getInstance().collection("users")
                .whereEqualTo("uid", uid()).get().getResult().iterator().next();
        assertEquals("IITD", doc.toObject(ModelProfile.class).aMid);
        assertTrue(doc.toObject(ModelProfile.class).lastUsedTime instanceof Date);
        assertEquals("2016", getUserDetailString("intern"));
        // Worked: "Asia | Japan" gives "Japan", the first university with spaces turned into
        // underscores gets the cU_ prefix, the third field IITD gets Alma_; the department, the
        // fourth university, year and supervisor add no topic.
        assertEquals(new HashSet<>(Arrays.asList("Japan", "cU_UTokyo-University_of_Tokyo", "Alma_IITD")), FirebaseMessaging.getInstance().getTopics());

        // Editing again leaves the topics; a save with an empty country subscribes to none.
        a.findViewById(R.id.editText).performClick();
        // Entering edit mode unsubscribes from every topic.
        assertEquals(Collections.emptySet(), FirebaseMessaging.getInstance().getTopics());
        ((EditText) a.findViewById(R.id.country)).setText("");
        a.findViewById(R.id.editText).performClick();
        idle();
        // With an empty country no topic is subscribed at all, the university ones included, and
        // the country is still saved as "".
        assertEquals(Collections.emptySet(), FirebaseMessaging.getInstance().getTopics());
        assertEquals("", read("users/" + uid() + "/country").getValue());
    }

    // Types into the field and waits (filtering runs on its own thread) for a drop-down row per match.
    static ListView typeAndList(AutoCompleteTextView field, String typed) throws InterruptedException {
        field.setText(typed);
        // Polls every 10 ms for up to 300 rounds; it returns once the popup shows and has laid out
        // one child per adapter item, so rows can be read by index.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(10);
            idle();
            ListView rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
            if (field.isPopupShowing() && rows.getChildCount() == field.getAdapter().getCount()) {
                return rows;
            }
        }
        // About 3 s without a matching drop-down fails the test.
        throw new AssertionError("no drop-down for " + typed);
    }

    static String row(ListView rows, int i) {
        return ((TextView) rows.getChildAt(i)).getText().toString();
    }

    @Test
    public void universityListsPickAnItemAndOtherSuggestsANewUniversity() throws Exception {
        ActivityMain a = signedIn();
        a.findViewById(R.id.editText).performClick();
        ((ShadowViewRootImpl) Shadow.extract(a.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        AutoCompleteTextView field = a.findViewById(R.id.un1);
        field.requestFocus();

        ListView rows = typeAndList(field, "Stan");
        // The footer "Other" follows the single match.
        assertEquals(Arrays.asList("Stanford-Stanford University", "Other"), Arrays.asList(row(rows, 0), row(rows, 1)));
        // Picking a listed item leaves the field without an error.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals("Stanford-Stanford University", field.getText().toString());
        assertNull(field.getError());

        rows = typeAndList(field, "Zzyzx College");
        assertEquals("Other", row(rows, 0));
        // Tapping the Other row opens a dialog asking for a new university name, without flagging
        // the field.
        rows.getChildAt(0).performClick();
        assertNull(field.getError());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText("Zzyzx College");
        // Confirming writes the typed name as a new child under suggesteDuniversities, the path
        // spelled as the code spells it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DataSnapshot suggested = read("suggesteDuniversities").getChildren().iterator().next();
        assertEquals("Zzyzx College", suggested.child("name").getValue());
    }
}
