/*
 * Drives the search tab of ActivityMain under Robolectric against the Firestore users collection,
 * checking the rows, switches, snackbars, dialogs and started activities it produces. Each test
 * seeds profiles through save and people, starts ActivityMain through TestSupport, and moves to
 * tab 1. It then clicks or types and idles the main looper before each assert. Results are read
 * back by name through rows, so asserts compare sorted name lists rather than list positions. The
 * seeded profiles differ only in country, the aM slot and year, and these differences are what the
 * switch tests tell apart.
 */
package com.velrilix.ipsum;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.velrilix.ipsum.feed.ActivityProfileWithFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search screen (FragmentAdvice, AlumniQuery over FragmentAlumniList) over Firestore users. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    static final String INDIA = "Asia | India", IITD = "IITD-Indian Institute of Technology Delhi",
            IITB = "IITB-Indian Institute of Technology Bombay";

    /** A saved profile in Firestore users/UID, as FragmentProfile saves it. */
    static ModelProfile save(String uid, String name, String country, String aM, String year) {
        // Every profile gets IITD as the fifth argument and the same NUS entry as the eighth; only
        // uid, name, country, the aM slot and year vary. The Firestore write is started but its
        // Task is not awaited.
        ModelProfile p = new ModelProfile(uid, name, "", country, IITD, "Physics", aM,
                "NUS-National University of Singapore", "", "", year, "", null, 0, 0, 0, "");
        FirebaseFirestore.getInstance().collection("users").document(uid).set(p.toMapFireStore());
        return p;
    }

    /** Bob is an alumnus of Ann's university, Cat her batch mate; Dan lives elsewhere. */
    static void people() {
        // Of the three, only dan is outside INDIA, only cat's aM slot is not IITD, and only bob's
        // year is not 2015.
        save("bob", "Bob Roy", INDIA, IITD, "2012");
        save("cat", "Cat Ito", INDIA, "UCL-University College London", "2015");
        save("dan", "Dan Mo", "Asia | Japan", IITD, "2015");
    }

    /** Ann Lee signs in with her profile already saved (Realtime Database and Firestore); shows search. */
    static ActivityMain signInWithSavedProfile() {
        // The uid is a name-based UUID of the account email with its dashes removed; signIn builds
        // that same email from the display name, so this profile is keyed by a value derived from
        // the account it signs in.
        String uid = UUID.nameUUIDFromBytes("ann.lee@example.com".getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        ModelProfile ann = save(uid, "Ann Lee", INDIA, IITB, "2015");
        // The same profile is also written to the Realtime Database under users/uid, through toMap
        // rather than toMapFireStore.
        FirebaseDatabase.getInstance().getReference().child("users").child(uid).setValue(ann.toMap());
        people();
        // With a profile already stored, signIn may return a restarted ActivityMain, and that
        // returned activity is the one the tests must use.
        ActivityMain activity = TestSupport.signIn(TestSupport.start(), "Ann Lee");
        TestSupport.showTab(activity, 1);
        return activity;
    }

    /** The rows the search list shows, by name. */
    static TreeMap<String, View> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.alumni_list);
        // A TreeMap sorts the rows by name, so asserts on keySet do not depend on list order; two
        // rows with the same name would collapse into the last one.
        TreeMap<String, View> rows = new TreeMap<>();
        // Only children attached to the RecyclerView are counted, so a row scrolled out of view
        // would be missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.put(((TextView) list.getChildAt(i).findViewById(R.id.user_name)).getText().toString(), list.getChildAt(i));
        }
        return rows;
    }

    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        // Gives null when no snackbar view is present; unlike TestSupport.assertSnackbar, it does
        // not wait for a queued one.
        return text == null ? null : text.getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted to the main looper before the caller asserts.
        TestSupport.idle();
    }

    @Test
    public void countryPickedFromSuggestionsRunsPlainSearch() throws Exception {
        ActivityMain activity = signInWithSavedProfile();
        AutoCompleteTextView country = activity.findViewById(R.id.countryy);
        country.requestFocus();
        country.setText("Asia | In");
        // A prefix such as "Asia | In" is not itself a list entry, so the field flags it as not
        // chosen.
        assertEquals("Choose from the list", country.getError().toString());
        // AutoCompleteTextView filters on a worker thread, so this polls for up to 500 × 10 ms,
        // that is 5 s, until exactly one suggestion remains.
        for (int i = 0; i < 500 && country.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
        country.showDropDown();
        TestSupport.idle();
        ListView suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        assertEquals(1, suggestions.getCount());
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        TestSupport.idle();
        assertEquals(INDIA, country.getText().toString());
        assertNull(country.getError());
        // Choosing the suggestion runs an unfiltered search: all three INDIA profiles, including
        // the signed-in one, appear and dan is left out.
        assertEquals("[Ann Lee, Bob Roy, Cat Ito]", rows(activity).keySet().toString());
        AppLauncher.save(activity, "test-search");
    }

    @Test
    public void alumniSearchFindsAlumniOfMyUniversityAndOpensTheirProfile() {
        ActivityMain activity = signInWithSavedProfile();
        ((TextView) activity.findViewById(R.id.countryy)).setText(INDIA);
        // The filter button opens the panel that holds the alumni and batch switches.
        click(activity, R.id.filter);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filterll).getVisibility());
        SwitchCompat alumni = activity.findViewById(R.id.alumniSwitch);
        assertEquals("Alumni of IITD", alumni.getText().toString());
        // With alumni on, only bob remains: cat's aM slot is UCL and dan is outside INDIA.
        click(activity, R.id.alumniSwitch);
        assertEquals("[Bob Roy]", rows(activity).keySet().toString());

        // The new list hides the panel, the alumni filter stays on; hiding the panel by hand turns it off.
        assertEquals(View.GONE, activity.findViewById(R.id.filterll).getVisibility());
        // The first click reopens the panel and the second hides it by hand, which clears the
        // alumni switch and restores the full list.
        click(activity, R.id.filter);
        click(activity, R.id.filter);
        assertEquals(View.GONE, activity.findViewById(R.id.filterll).getVisibility());
        assertFalse(alumni.isChecked());
        assertEquals("[Ann Lee, Bob Roy, Cat Ito]", rows(activity).keySet().toString());

        View bob = rows(activity).get("Bob Roy");
        bob.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityProfileWithFeed.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("uid"));
        assertEquals("Bob Roy", profile.getStringExtra("name"));
        assertEquals("", profile.getStringExtra("profilePic"));
        // The transition name is the row name followed by its adapter position; for example, at
        // position 1 it would be "Bob Roy1".
        assertEquals("Bob Roy" + ((RecyclerView) bob.getParent()).getChildAdapterPosition(bob), profile.getStringExtra("transition"));
    }

    @Test
    public void batchSearchFindsMyGraduationYearAndTurnsAlumniOff() {
        ActivityMain activity = signInWithSavedProfile();
        // The year 2015 from the saved profile is in the session under the key intern before batch
        // search is tried.
        assertEquals("2015", UserSessionManager.getUserDetailString("intern"));
        ((TextView) activity.findViewById(R.id.countryy)).setText(INDIA);
        click(activity, R.id.filter);
        click(activity, R.id.alumniSwitch);
        SwitchCompat batch = activity.findViewById(R.id.batchSwitch);
        assertEquals("Batch mates of IITB", batch.getText().toString());
        click(activity, R.id.batchSwitch);
        // Turning batch on clears alumni, so the two switches are never both on.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.alumniSwitch)).isChecked());
        // Batch keeps the 2015 profiles in INDIA: bob's 2012 and dan's country leave them out.
        assertEquals("[Ann Lee, Cat Ito]", rows(activity).keySet().toString());
    }

    @Test
    public void signedOutSearchShowsQuoteAsksForProfileAndOpensNoProfile() {
        people();
        ActivityMain activity = TestSupport.start();
        TestSupport.showTab(activity, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quote).getVisibility());
        ((TextView) activity.findViewById(R.id.countryy)).setText(INDIA);
        click(activity, R.id.searchB);
        click(activity, R.id.searchB);
        // No dialog follows the first two searches; the profile prompt appears only on the third.
        assertNull(ShadowAlertDialog.getLatestDialog());
        click(activity, R.id.searchB);
        TextView message = ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please fill your profile and be a part of this network.", message.getText().toString());
        // With no one signed in, only the seeded INDIA profiles are listed.
        assertEquals("[Bob Roy, Cat Ito]", rows(activity).keySet().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.quote).getVisibility());

        rows(activity).get("Bob Roy").performClick();
        TestSupport.idle();
        assertEquals("Login to connect.", snackbar(activity));
        // When signed out, a row click only shows a snackbar and opens no profile screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no profile, each switch reports its missing field in a snackbar instead of
        // filtering.
        click(activity, R.id.alumniSwitch);
        assertEquals("Your profile's current university is empty, can't perform alumni search.", snackbar(activity));
        click(activity, R.id.batchSwitch);
        assertEquals("Your profile's graduation year is empty, can't perform batch mates search.", snackbar(activity));
    }

    @Test
    public void inviteGoesToTheChosenAppOrSaysItIsMissing() throws Exception {
        ActivityMain activity = TestSupport.start();
        TestSupport.showTab(activity, 1);
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // matches an intent, which drives the not-installed snackbar.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        int[] buttons = {R.id.fb, R.id.insta, R.id.whatsapp};
        String[] apps = {"Facebook", "Instagram", "Whatsapp"};
        String[] packages = {"com.facebook.katana", "com.instagram.android", "com.whatsapp"};
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            assertEquals(apps[i] + " has not been installed.", snackbar(activity));
            assertNull(shadowOf(activity).getNextStartedActivity());

            // Registering a share activity under the app's package lets the same click resolve on
            // its second try.
            ComponentName share = new ComponentName(packages[i], packages[i] + ".Share");
            pm.addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instagram, at index 1, shares an image stream, while the other two share text, so
            // the filter and the extra checked both depend on the index.
            filter.addDataType(i == 1 ? "image/*" : "text/plain");
            pm.addIntentFilterForActivity(share, filter);
            click(activity, buttons[i]);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(packages[i], sent.getPackage());
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertTrue(sent.hasExtra(i == 1 ? Intent.EXTRA_STREAM : Intent.EXTRA_TEXT));
        }
    }
}
