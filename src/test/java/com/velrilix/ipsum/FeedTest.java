/*
 * Robolectric tests of the feed page: ordering, the signed-in banner, the sign-in checks,
 * following, reports, deleting, sharing a card as an image, opening replies and profiles, and the
 * follower and reply labels. The static helpers seed posts under both posts/ and userPosts/<uid>/
 * the way ActivityMain writes them, read values back, advance the main looper by 500 ms, and find
 * a card by title among the RecyclerView's laid-out children. Most tests seed data before
 * TestSupport.start, so the feed loads it on its first query, and check both copies of a post
 * after each action.
 */
package com.velrilix.ipsum;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.velrilix.ipsum.feed.ActivityProfileWithFeed;
import com.velrilix.ipsum.feed.ActivityReplies;
import com.velrilix.ipsum.feed.PostViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {
    /**
     * Base time in milliseconds; seeded timestamps and ratings are written as offsets from it, so
     * expected orders can be read off the offsets.
     */
    static final long T = 1_000_000_000_000L;

    /** Writes a post the way ActivityMain does (both copies), with a given time and rating; returns its key. */
    static String post(String uid, String title, long timeStamp, long rating, int follows, int spam) {
        Map<String, Object> v = new ModelPosts(uid, uid.equals("bob") ? "Bob Roe" : "Ann Lee", "", "MIT",
                title, 1L, false, follows, 0, 0, 0, spam, 1L).toMap();
        v.put("timeStamp", timeStamp);
        v.put("rating", rating);
        String key = FirebaseDatabase.getInstance().getReference().child("posts").push().getKey();
        Map<String, Object> u = new HashMap<>();
        u.put("posts/" + key, v);
        u.put("userPosts/" + uid + "/" + key, v);
        FirebaseDatabase.getInstance().getReference().updateChildren(u);
        settle();
        return key;
    }

    static void bob(Integer followCount) {
        // Writes the author's profile with the given followCount, passed through as given even
        // when null; the follow tests read users/bob/followCount afterwards.
        FirebaseDatabase.getInstance().getReference().child("users/bob").setValue(new ModelProfile("bob", "Bob Roe",
                "", null, null, null, null, null, null, null, null, null, null, null, null, followCount, null).toMap());
    }

    /**
     * Returns the raw value; Firebase gives whole numbers as Long, hence the 0L and 1L in the
     * assertions.
     */
    static Object read(String path) {
        return TestSupport.read(path).getValue();
    }

    static void settle() {
        // Advances the paused main looper's clock by 500 ms and runs every task due by then,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The feed's titles from the top of the screen down. */
    static List<String> titles(Activity a) {
        RecyclerView list = a.findViewById(R.id.list);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            cards.add(list.getChildAt(i));
        }
        // Children are sorted by top edge because a RecyclerView's child order need not match the
        // order on screen; only cards that are laid out are listed.
        cards.sort((x, y) -> Integer.compare(x.getTop(), y.getTop()));
        List<String> titles = new ArrayList<>();
        for (View c : cards) {
            titles.add(((TextView) c.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static View card(Activity a, String title) {
        RecyclerView list = a.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            if (((TextView) c.findViewById(R.id.title)).getText().toString().equals(title)) {
                return c;
            }
        }
        // The error lists the titles that are on screen, to show what was there instead.
        throw new AssertionError("No card " + title + " in " + titles(a));
    }

    static void click(Activity a, String title, int id) {
        card(a, title).findViewById(id).performClick();
        settle();
    }

    static void signIn() {
        // Starts an activity only to sign in; the tests then call TestSupport.start again for the
        // screen they check.
        TestSupport.signIn(TestSupport.start(), "Ann Lee");
    }

    /**
     * A 720dp-tall screen, so all three seeded cards are laid out and titles can see them.
     */
    @Test
    @Config(qualifiers = "h720dp")
    public void listsPostsNewestAndMostFollowedFirst() {
        // Ratings T + 2000, T + 1000 and T put new, followed, old in that order; followed and old
        // share a timestamp, so only their rating separates them.
        post("bob", "old", T, T, 0, 0);
        post("bob", "new", T + 2000, T + 2000, 0, 0);
        post("bob", "followed", T, T + 1000, 3, 0);
        ActivityMain a = TestSupport.start();
        // The empty-feed view is hidden once posts exist.
        assertEquals(View.GONE, a.findViewById(R.id.nothing).getVisibility());
        assertEquals(List.of("new", "followed", "old"), titles(a));
    }

    @Test
    public void signedInBannerShowsNameAndPictureAndOpensTheFabMenu() throws Exception {
        // A 40x40 red PNG in a temp file serves as the profile photo URL, and pixel (20, 20) is
        // its centre.
        File pic = File.createTempFile("photo", ".png");
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityMain a = TestSupport.signIn(TestSupport.start(), "Ann Lee", Uri.fromFile(pic).toString());
        TestSupport.showTab(a, 0);
        assertEquals("Ann Lee", ((TextView) a.findViewById(R.id.user_name)).getText().toString());
        ImageView img = a.findViewById(R.id.img_Profile);
        // The picture loads asynchronously, so this polls up to 100 times at 50 ms, idling the
        // looper each time.
        for (int i = 0; i < 100 && !(img.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(20, 20) == Color.RED); i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        assertEquals(Color.RED, ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(20, 20));

        // Signed in, tapping the share banner opens the floating menu rather than showing the
        // login message.
        a.findViewById(R.id.shareBanner).performClick();
        assertTrue(((FloatingActionsMenu) a.findViewById(R.id.fab_menu)).isExpanded());
        ((FloatingActionsMenu) a.findViewById(R.id.fab_menu)).collapse();
        // A post timed one minute ago with 2 followers gives the saved screenshot a filled-in
        // card.
        post("bob", "Where is the library?", System.currentTimeMillis() - 60000, T, 2, 0);
        AppLauncher.save(a, "feed-post-card");
    }

    @Test
    public void signedOutActionsAskToLogIn() {
        String key = post("bob", "q", T, T, 0, 0);
        ActivityMain a = TestSupport.start();
        // Signed out, the banner reads "Not logged in." and each action below either asks to log
        // in or writes nothing.
        assertEquals("Not logged in.", ((TextView) a.findViewById(R.id.user_name)).getText().toString());
        a.findViewById(R.id.shareBanner).performClick();
        TestSupport.assertSnackbar(a, "Login to share.");
        assertFalse(((FloatingActionsMenu) a.findViewById(R.id.fab_menu)).isExpanded());
        click(a, "q", R.id.followButton);
        TestSupport.assertSnackbar(a, "Please login.");
        // button2 is the spam report; with no user the post's counts stay 0.
        click(a, "q", R.id.button2);
        assertEquals(0L, read("posts/" + key + "/followCount"));
        assertEquals(0L, read("posts/" + key + "/spam"));
    }

    @Test
    public void followAndUnfollowUpdateBothCopiesTheAuthorAndTheRating() {
        signIn();
        // The author starts with a null followCount, and the first follow still ends at 1.
        bob(null);
        String key = post("bob", "q", T, T, 0, 0);
        ActivityMain a = TestSupport.start();
        click(a, "q", R.id.followButton);
        // Following updates each copy, so both paths are checked: count 1, this user's entry under
        // follow, and a raised rating.
        for (String p : new String[]{"posts/" + key, "userPosts/bob/" + key}) {
            assertEquals(1L, read(p + "/followCount"));
            assertEquals(true, read(p + "/follow/" + uid()));
            assertEquals(T + 8222047L, read(p + "/rating"));
        }
        assertEquals(1L, read("users/bob/followCount"));
        assertTrue(((ToggleButton) card(a, "q").findViewById(R.id.followButton)).isChecked());
        // One follower takes the singular label.
        assertEquals("1 Follower", ((TextView) card(a, "q").findViewById(R.id.followCount)).getText().toString());

        click(a, "q", R.id.followButton);
        for (String p : new String[]{"posts/" + key, "userPosts/bob/" + key}) {
            assertEquals(0L, read(p + "/followCount"));
            // Unfollowing removes the last entry and Firebase drops an empty node, so follow reads
            // as null; the rating returns exactly to T.
            assertNull(read(p + "/follow"));
            assertEquals(T, read(p + "/rating"));
        }
        assertEquals(0L, read("users/bob/followCount"));
        assertFalse(((ToggleButton) card(a, "q").findViewById(R.id.followButton)).isChecked());
    }

    @Test
    public void ratingFormulaLiftsAFollowedPostAboveANewerOne() {
        signIn();
        bob(9);
        // Starts at rating T + 51272381 against the newer post's T + 54000000, so newer is on top.
        // The follow sets T + 54615216, which is 615216 above the newer post, and the order flips.
        String key = post("bob", "older, 9 followers", T, T + 51272381L, 9, 0);
        post("bob", "newer", T + 54_000_000L, T + 54_000_000L, 0, 0);
        ActivityMain a = TestSupport.start();
        assertEquals(List.of("newer", "older, 9 followers"), titles(a));
        click(a, "older, 9 followers", R.id.followButton);
        assertEquals(T + 54615216L, read("posts/" + key + "/rating"));
        // The author's count goes from 9 to 10.
        assertEquals(10L, read("users/bob/followCount"));
        assertEquals(List.of("older, 9 followers", "newer"), titles(a));
    }

    @Test
    @Config(qualifiers = "h720dp")
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // a circular reveal ends only under the legacy graphics
    public void optionsFrameOpensAndClosesWithDeleteForOwnAndReportsForOthers() {
        signIn();
        post(uid(), "mine", T, T, 0, 0);
        // mine has rating T and bob's T + 1, so bob's sits above it.
        post("bob", "bob's", T, T + 1, 0, 0);
        ActivityMain a = TestSupport.start();
        // On your own post the options show delete (button) and hide the spam report (button2).
        click(a, "mine", R.id.optionMenu);
        View mine = card(a, "mine");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.optionFrame).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.button).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.button2).getVisibility());
        click(a, "mine", R.id.closeOptionMenu);
        // Closing leaves the frame INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, card(a, "mine").findViewById(R.id.optionFrame).getVisibility());

        // On another author's post delete is hidden and all three report buttons show.
        click(a, "bob's", R.id.optionMenu);
        View bobs = card(a, "bob's");
        assertEquals(View.VISIBLE, bobs.findViewById(R.id.optionFrame).getVisibility());
        assertEquals(View.GONE, bobs.findViewById(R.id.button).getVisibility());
        for (int id : new int[]{R.id.button0, R.id.button1, R.id.button2}) {
            assertEquals(View.VISIBLE, bobs.findViewById(id).getVisibility());
        }
    }

    @Test
    public void deleteOwnPostRemovesBothCopies() {
        signIn();
        String key = post(uid(), "mine", T, T, 0, 0);
        ActivityMain a = TestSupport.start();
        click(a, "mine", R.id.optionMenu);
        click(a, "mine", R.id.button);
        assertNull(read("posts/" + key));
        assertNull(read("userPosts/" + uid() + "/" + key));
        TestSupport.assertSnackbar(a, a.getString(R.string.delete_success));
        assertEquals(View.VISIBLE, a.findViewById(R.id.nothing).getVisibility());
    }

    @Test
    @Config(qualifiers = "h720dp")
    public void reportsCountInBothCopiesOncePerPerson() {
        signIn();
        // Ratings T, T + 1 and T + 2 put c, b, a from the top. Each post gets a different report:
        // button0 on a, button1 on b, button2 on c, matching fields[i] below.
        String[] keys = {post("bob", "a", T, T, 0, 0), post("bob", "b", T, T + 1, 0, 0), post("bob", "c", T, T + 2, 0, 0)};
        ActivityMain a = TestSupport.start();
        click(a, "a", R.id.button0);
        click(a, "b", R.id.button1);
        // A double tap: the second report by the same person counts nothing.
        card(a, "c").findViewById(R.id.button2).performClick();
        card(a, "c").findViewById(R.id.button2).performClick();
        settle();
        TestSupport.assertSnackbar(a, a.getString(R.string.report_success));
        String[] fields = {"wrongTag", "notUseful", "spam"};
        for (int i = 0; i < 3; i++) {
            for (String p : new String[]{"posts/", "userPosts/bob/"}) {
                Map<?, ?> v = (Map<?, ?>) read(p + keys[i]);
                for (String f : fields) {
                    // Only the reported field is 1 in each copy; a failure message names the path
                    // and field.
                    assertEquals(p + keys[i] + f, f.equals(fields[i]) ? 1L : 0L, v.get(f));
                }
                // mark holds exactly one entry, this user, even after the double tap.
                assertEquals(Collections.singletonMap(uid(), true), v.get("mark"));
            }
        }
        // After one report the card's other report buttons are disabled.
        assertFalse(card(a, "a").findViewById(R.id.button1).isEnabled());
    }

    @Test
    public void reportReachingSpamLimitRemovesThePost() {
        signIn();
        // Seeded with a spam count of 4, so one more report is enough to remove the post from both
        // paths.
        String key = post("bob", "spam", T, T, 0, 4);
        ActivityMain a = TestSupport.start();
        click(a, "spam", R.id.button2);
        assertNull(read("posts/" + key));
        assertNull(read("userPosts/bob/" + key));
    }

    @Test
    public void shareAsksForStorageThenSendsTheCardImageThroughAChooser() throws Exception {
        signIn();
        post("bob", "q", T, T, 0, 0);
        ActivityMain a = TestSupport.start();
        click(a, "q", R.id.shareButton);
        // Without the storage permission the share asks for it with Utility.checkPermission's
        // request code 123.
        assertEquals(123, shadowOf(a).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity; reading it here also
        // takes it off the queue, so the next read returns the chooser.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());

        // With the permission granted, the same tap shares at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(a, "q", R.id.shareButton);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is decoded from the file the stream URI points to, to compare its size with
        // the card.
        Bitmap shared = BitmapFactory.decodeStream(new FileInputStream(image.getPath()));
        View card = card(a, "q").findViewById(R.id.card_view_pie);
        assertEquals(card.getWidth(), shared.getWidth());
        assertEquals(card.getHeight() + 300, shared.getHeight());
    }

    @Test
    public void cardOpensRepliesAndNameOpensTheAuthorsProfile() {
        signIn();
        String key = post("bob", "q", T, T, 0, 0);
        ActivityMain a = TestSupport.start();
        // Tapping the card opens the replies screen with the post's key; tapping the name opens
        // the author's profile with uid and name.
        card(a, "q").performClick();
        Intent replies = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityReplies.class.getName(), replies.getComponent().getClassName());
        assertEquals(key, replies.getStringExtra("post_key"));
        click(a, "q", R.id.name);
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityProfileWithFeed.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("uid"));
        assertEquals("Bob Roe", profile.getStringExtra("name"));
    }

    @Test
    public void followerAndReplyLabels() {
        ActivityMain a = TestSupport.start();
        // The holder is built on an inflated row outside any list, so bindToPost runs directly
        // with null for every other argument.
        PostViewHolder h = new PostViewHolder(LayoutInflater.from(a).inflate(R.layout.post_rv, null));
        ModelPosts p = new ModelPosts("bob", "Bob Roe", "", "", "q", T, false, 0, 0, 0, 0, 0, T);
        // Each case is {followCount, replyCount, answer pictures}. The reply label counts replies
        // beyond the pictures shown, and at most three show: {2, 5, 4} shows 3 and reads 5 - 3 =
        // 2, {2, 3, 1} reads 3 - 1 = 2. Followers take the singular form at 0 and 1.
        int[][] cases = {{0, 0, 0}, {1, 1, 1}, {2, 5, 3}, {2, 4, 3}, {2, 5, 4}, {2, 3, 1}};
        String[][] labels = {{"0 Follower", "+ 0 Reply"}, {"1 Follower", "+ 0 Reply"}, {"2 Followers", "+ 2 Replies"},
                {"2 Followers", "+ 1 Reply"}, {"2 Followers", "+ 2 Replies"}, {"2 Followers", "+ 2 Replies"}};
        for (int i = 0; i < cases.length; i++) {
            p.followCount = cases[i][0];
            p.replyCount = cases[i][1];
            // The same post object is reused, so its pictures are cleared before each case.
            p.answerPic.clear();
            for (int k = 0; k < cases[i][2]; k++) {
                p.answerPic.put("r" + k, "file:///none/" + k);
            }
            h.bindToPost(p, null, null, null, null, null, null, null, null, null);
            assertEquals(labels[i][0], h.followCount.getText().toString());
            assertEquals(labels[i][1], h.replyCount.getText().toString());
            for (int k = 0; k < 3; k++) {
                // Picture slot k shows only when the case has more than k pictures.
                assertEquals(k < cases[i][2] ? View.VISIBLE : View.GONE, h.ansPicture[k].getVisibility());
            }
        }
    }
}
