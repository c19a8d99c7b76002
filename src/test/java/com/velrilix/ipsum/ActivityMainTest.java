/*
 * Robolectric tests of ActivityMain's share dialog and of what its screens do once the activity is
 * destroyed. The share tests drive the real floating button and dialog buttons, then read the
 * database back to check that a post reaches both copies and the feed, or that the sign-in and
 * empty-title checks write nothing. The lifecycle test runs a search, destroys the activity, then
 * pushes new people, posts, countries and universities and checks that none of the destroyed views
 * changes.
 */
package com.velrilix.ipsum;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode lets AppLauncher.save draw real pixels for the screenshot the first test
 * writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainTest {

    @Test
    public void newPostIsWrittenToBothCopiesAndShownInTheFeed() throws Exception {
        ActivityMain activity = TestSupport.signIn(TestSupport.start(), "Ann Lee");
        TestSupport.showTab(activity, 0);
        activity.findViewById(R.id.fab_share).performClick();
        // getLatestDialog gives the Dialog, so the test climbs from its title field to the root
        // view to reach the other dialog controls.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        ((EditText) dialog.findViewById(R.id.title_text)).setText("Where is the library?");
        dialog.findViewById(R.id.positive).performClick();
        // Runs the pending database write and the feed's listener before anything is read.
        TestSupport.idle();

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DataSnapshot post = TestSupport.read("posts").getChildren().iterator().next();
        assertEquals("Where is the library?", post.child("title").getValue());
        // Comparing whole values checks that the two copies are the same map, not just that they
        // share a title.
        assertEquals(post.getValue(), TestSupport.read("userPosts/" + uid + "/" + post.getKey()).getValue());
        TextView title = activity.findViewById(R.id.list).findViewById(R.id.title);
        assertEquals("Where is the library?", title.getText().toString());
        AppLauncher.save(activity, "test-new-post");
    }

    @Test
    public void newPostNeedsASignedInUserAndATitle() {
        ActivityMain activity = TestSupport.start();
        activity.findViewById(R.id.fab_share).performClick();
        // No user and no title: the login message wins, as the sign-in check comes first in the
        // positive button's handler.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        TestSupport.assertSnackbar(activity, "Login to share.");

        activity = TestSupport.signIn(activity, "Ann Lee");
        activity.findViewById(R.id.fab_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        TestSupport.assertSnackbar(activity, activity.getString(R.string.sharing_content_empty));
        // Neither rejected attempt wrote a post.
        assertFalse(TestSupport.read("posts").exists());
    }

    /** Whether the view shows or hides itself within 1.5 s. */
    static boolean blinks(View view) throws InterruptedException {
        // Polls at most 30 times at 50 ms, idling the main looper each time, and stops at the
        // first change of visibility.
        int was = view.getVisibility();
        for (int i = 0; i < 30 && view.getVisibility() == was; i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        return view.getVisibility() != was;
    }

    @Test
    public void closedScreensStopBlinkingAndListening() throws Exception {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain a = controller.get();
        // On the search tab the country is set with filtering off, so no suggestion popup opens
        // before the search runs.
        TestSupport.showTab(a, 1);
        ((AutoCompleteTextView) a.findViewById(R.id.countryy)).setText(SearchTest.INDIA, false);
        a.findViewById(R.id.searchB).performClick();
        TestSupport.idle();
        View quote = a.findViewById(R.id.quote), nothing = a.findViewById(R.id.nothing), blink = a.findViewById(R.id.blink);
        // The views and adapter are captured before destroy, since the checks after it look at
        // these same objects.
        ListAdapter countries = ((AutoCompleteTextView) a.findViewById(R.id.countryy)).getAdapter();
        int count = countries.getCount();
        assertTrue(blinks(blink));

        controller.pause().stop().destroy();
        // Once destroyed, the blink view keeps its visibility for the whole polling window.
        assertFalse(blinks(blink));
        // New data reaches none of the closed screens, and crashes none.
        SearchTest.people();
        FeedTest.post("bob", "q", FeedTest.T, FeedTest.T, 0, 0);
        FirebaseDatabase.getInstance().getReference().child("countries/c99/name").setValue("Africa | Kenya");
        FirebaseDatabase.getInstance().getReference().child("universities/u99/name").setValue("UoN-University of Nairobi");
        TestSupport.idle();
        assertEquals(View.VISIBLE, quote.getVisibility());
        assertEquals(View.VISIBLE, nothing.getVisibility());
        assertEquals(count, countries.getCount());
    }
}
