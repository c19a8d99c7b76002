/*
 * Opens ActivityProfileWithFeed for a profile saved in both the Realtime Database and Firestore,
 * with the extras the search list sends, and checks the header, the detail rows toggled from the
 * toolbar menu, the feed of that user's own posts and the view counter kept in both stores. open
 * writes the profile and then builds the activity from an intent carrying uid, name, profilePic
 * and transition. views returns the profileViewCount from each store so the two can be compared.
 */
package com.velrilix.ipsum;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.velrilix.ipsum.feed.ActivityProfileWithFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** "Profile of a person": ActivityProfileWithFeed with ProfileFeedQuery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileWithFeedTest {

    /** The app runs; a profile saved as FragmentProfile saves it is opened with the extras the search list sends. */
    static ActivityProfileWithFeed open(ModelProfile p) {
        TestSupport.start();
        FirebaseDatabase.getInstance().getReference().child("users").child(p.uid).setValue(p.toMap());
        // Firestore gets the same profile, keyed by uid as the document id, with the FieldValue
        // timestamp map.
        FirebaseFirestore.getInstance().collection("users").document(p.uid).set(p.toMapFireStore());
        // The transition extra is the name with "0" appended.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityProfileWithFeed.class)
                .putExtra("uid", p.uid).putExtra("name", p.userName)
                .putExtra("profilePic", p.dpUrl).putExtra("transition", p.userName + 0);
        ActivityProfileWithFeed activity = Robolectric.buildActivity(ActivityProfileWithFeed.class, intent).setup().get();
        // Lets the screen's database reads and the view count update finish before the caller
        // asserts.
        TestSupport.idle();
        return activity;
    }

    static int shown(ActivityProfileWithFeed activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    static String text(ActivityProfileWithFeed activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs a toolbar menu action and checks that More and Less swap: more is the expected
     * visibility of action_more afterwards, and action_less is always the opposite.
     */
    static void menu(ActivityProfileWithFeed activity, int id, boolean more) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(id, 0);
        TestSupport.idle();
        assertEquals(more, menu.findItem(R.id.action_more).isVisible());
        assertEquals(!more, menu.findItem(R.id.action_less).isVisible());
    }

    /**
     * Returns {Realtime Database count as Long, Firestore count as the model's integer field}.
     */
    static Object[] views(String uid) {
        QuerySnapshot docs = FirebaseFirestore.getInstance().collection("users").whereEqualTo("uid", uid).get().getResult();
        return new Object[]{TestSupport.read("users/" + uid + "/profileViewCount").getValue(),
                docs.iterator().next().toObject(ModelProfile.class).profileViewCount};
    }

    @Test
    public void profileShowsCountsRowsAndPostsAndCountsTheView() throws Exception {
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        Map<String, Object> posts = new HashMap<>();
        // Two posts by different users, each in posts and userPosts; only the profile owner's one
        // should reach the feed.
        posts.put("/posts/k1", new ModelPosts("bob", "Bob Roy", "", "IITD", "Bob asks", 1L, false, 0, 0, 0, 0, 0, 1L).toMap());
        posts.put("/userPosts/bob/k1", posts.get("/posts/k1"));
        posts.put("/posts/k2", new ModelPosts("cat", "Cat Ito", "", "UCL", "Cat asks", 2L, false, 0, 0, 0, 0, 0, 1L).toMap());
        posts.put("/userPosts/cat/k2", posts.get("/posts/k2"));
        db.updateChildren(posts);
        // The trailing numbers 4, 7 and 3 are the view, like and follow counts, as the assertions
        // below show.
        ActivityProfileWithFeed activity = open(new ModelProfile("bob", "Bob Roy", "", "Asia | India",
                "IITD-Indian Institute of Technology Delhi", "Physics", "IITB-Indian Institute of Technology Bombay",
                "", "bob@example.com", "", "2012", "", null, 4, 7, 3, "Class representative"));

        assertEquals("Bob Roy", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // Likes then follows, from the profile's counts.
        assertEquals("7 Likes | 3 Follows", text(activity, R.id.count));
        assertEquals("Class representative", text(activity, R.id.represent));
        assertEquals(View.VISIBLE, shown(activity, R.id.represent));
        assertEquals("IITD-Indian Institute of Technology Delhi", text(activity, R.id.cAffiliation));
        assertEquals(View.VISIBLE, shown(activity, R.id.cAffiliationRL));
        assertEquals("IITB-Indian Institute of Technology Bombay", text(activity, R.id.almaMater));
        assertEquals(View.VISIBLE, shown(activity, R.id.almaMaterRL));
        // Country is among the rows hidden until More.
        assertEquals(View.GONE, shown(activity, R.id.countryRL));

        // More shows the filled rows only; less hides them again.
        menu(activity, R.id.action_more, false);
        assertEquals(View.VISIBLE, shown(activity, R.id.countryRL));
        assertEquals("Asia | India", text(activity, R.id.country));
        assertEquals(View.VISIBLE, shown(activity, R.id.departmentRL));
        // Empty intern and supervisor fields stay hidden even when expanded.
        assertEquals(View.GONE, shown(activity, R.id.internRL));
        assertEquals(View.GONE, shown(activity, R.id.supervisorRl));
        AppLauncher.save(activity, "test-profile-of-a-person");
        menu(activity, R.id.action_less, true);
        assertEquals(View.GONE, shown(activity, R.id.countryRL));
        assertEquals(View.GONE, shown(activity, R.id.departmentRL));

        Object[] counts = views("bob");
        // One opening raised the count from 4 to 5 in both stores.
        assertEquals(5L, counts[0]);
        assertEquals(5, counts[1]);

        View list = activity.findViewById(R.id.list);
        // The share banner is hidden and the feed holds the owner's one post only.
        assertEquals(View.GONE, shown(activity, R.id.shareBanner));
        assertEquals("Bob asks", ((TextView) list.findViewById(R.id.title)).getText().toString());
        assertEquals(1, ((android.support.v7.widget.RecyclerView) list).getAdapter().getItemCount());
    }

    @Test
    public void emptyProfileHidesRowsShowsZeroCountsAndStartsTheViewCount() {
        // Null counts and a null representation field.
        ActivityProfileWithFeed activity = open(new ModelProfile("dan", "Dan Mo", "", "", "", "", "",
                "", "dan@example.com", "", "", "", null, null, null, null, null));
        // Null counts are shown as 0.
        assertEquals("0 Likes | 0 Follows", text(activity, R.id.count));
        assertEquals(View.GONE, shown(activity, R.id.represent));
        assertEquals(View.GONE, shown(activity, R.id.cAffiliationRL));
        assertEquals(View.GONE, shown(activity, R.id.almaMaterRL));
        // A missing count starts at 0; this view is not counted.
        Object[] counts = views("dan");
        // Both stores now hold 0 rather than nothing.
        assertEquals(0L, counts[0]);
        assertEquals(0, counts[1]);

        // Created without extras, the last person's profile is counted again.
        Robolectric.buildActivity(ActivityProfileWithFeed.class).create();
        TestSupport.idle();
        // The Realtime Database count moves from 0 to 1.
        assertEquals(1L, views("dan")[0]);

        // A Firestore profile without a Realtime Database node is left as it is.
        FirebaseDatabase.getInstance().getReference().child("users/dan").setValue(null);
        // Reopened with the first activity's intent after the Realtime Database node was removed.
        ActivityProfileWithFeed again = Robolectric.buildActivity(ActivityProfileWithFeed.class,
                activity.getIntent()).setup().get();
        TestSupport.idle();
        assertEquals(View.GONE, shown(again, R.id.represent));
        // Firestore still holds 1 from the extras-less opening, so this opening added no view.
        assertEquals(1, views("dan")[1]);
    }
}
