/*
 * Drives ActivityReplies end to end: each test writes a post by the user bob to both posts and
 * userPosts, starts the main screen (signed in or not), taps the first feed card and builds the
 * replies screen from the intent that tap starts. Replies are seeded through write and bobReply
 * with the same two-copy layout, and assertions read back through TestSupport.read to check that
 * posting, liking, reporting, deleting and following update both copies and the counters that
 * mirror them. The field post holds the current post's key; open sets it, so open must run before
 * bobReply or any path built from it.
 */
package com.velrilix.ipsum;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.velrilix.ipsum.feed.ActivityProfileWithFeed;
import com.velrilix.ipsum.feed.ActivityReplies;
import com.velrilix.ipsum.feed.ReplyViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ActivityReplies, opened from a post card of the feed as a user does, on a post by Bob. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RepliesTest {
    /**
     * The post author's uid, also the author of seeded replies.
     */
    private static final String BOB = "bob";
    /**
     * Key of the post written by open; null until open runs.
     */
    private String post;

    /** Bob's post, written as ActivityMain writes one; a feed tap opens its replies as the given person. */
    private ActivityReplies open(String signedInAs) {
        // Written before the main screen starts, so it is the only card in the feed.
        post = write("posts", BOB, new ModelPosts(BOB, "Bob Roe", "", "MIT", "Where is the library?",
                1L, false, 0, 0, 0, 0, 0, 1L).toMap());
        ActivityMain main = TestSupport.start();
        if (signedInAs != null) {
            main = TestSupport.signIn(main, signedInAs);
        }
        TestSupport.showTab(main, 0);
        ((RecyclerView) main.findViewById(R.id.list)).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(post, intent.getStringExtra("post_key"));
        // Robolectric records started intents instead of launching them, so the replies screen is
        // built from the captured intent.
        ActivityReplies replies = Robolectric.buildActivity(ActivityReplies.class, intent).setup().get();
        TestSupport.idle();
        return replies;
    }

    /** Writes a post (posts/KEY, userPosts/UID/KEY) or a reply (replyToPost/POST/KEY, userReply/UID/KEY). */
    private String write(String global, String uid, Map<String, Object> values) {
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        // A map carrying pushId keeps that key; any other map gets a fresh push key.
        String key = values.containsKey("pushId") ? (String) values.get("pushId") : db.push().getKey();
        Map<String, Object> writes = new HashMap<>();
        writes.put(global + "/" + key, values);
        // Any global path other than "posts" gets the userReply copy, so replyToPost/POST pairs
        // with userReply/UID.
        writes.put((global.equals("posts") ? "userPosts/" : "userReply/") + uid + "/" + key, values);
        // Both copies go out in one updateChildren call.
        db.updateChildren(writes);
        TestSupport.idle();
        return key;
    }

    private String bobReply(String text, int spam) {
        // The key is made first and passed into the model; write uses the map's pushId when
        // present, so the stored key and the path can agree.
        String key = FirebaseDatabase.getInstance().getReference().push().getKey();
        return write("replyToPost/" + post, BOB, new ModelReplies(BOB, "Bob Roe", "", "MIT", text, 1L, "", "",
                0, 0, spam, 1L, key, post).toMap());
    }

    private static Object value(String path) {
        return TestSupport.read(path).getValue();
    }

    private static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler_replies);
    }

    private static ReplyViewHolder row(Activity activity, int position) {
        return (ReplyViewHolder) list(activity).findViewHolderForAdapterPosition(position);
    }

    private static void click(View view) {
        view.performClick();
        TestSupport.idle();
    }

    /** The text of the snackbar shown in view's window (null if none); then lets it time out. */
    private static String snackbar(View view) {
        // Idles first so a snackbar queued by the click is shown, reads its text, then runs the
        // clock 10 s so it times out and does not linger into the next call.
        TestSupport.idle();
        TextView text = view.getRootView().findViewById(R.id.snackbar_text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return text == null ? null : text.getText().toString();
    }

    private static View replyDialog(ActivityReplies activity) {
        click(activity.findViewById(R.id.reply_button));
        // The dialog's root view, from which both its fields and buttons can be found.
        return ShadowDialog.getLatestDialog().findViewById(R.id.rep_text).getRootView();
    }

    /** The camera or gallery button asks for storage access; the grant resumes it. */
    private static Intent pick(ActivityReplies activity, View dialog, int button) {
        click(dialog.findViewById(button));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Calls the permission callback directly with code 123 and a grant; the activity then
        // starts the picker, whose intent is returned.
        activity.onRequestPermissionsResult(123, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static void enterLink(View dialog, String link) {
        click(dialog.findViewById(R.id.link));
        // The link prompt is an AlertDialog whose custom view's first child is the input field.
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) input.findViewById(R.id.custom)).getChildAt(0)).setText(link);
        click(input.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static Bitmap decode(String path) throws Exception {
        // A file that does not decode gives a null bitmap, so the caller's getWidth throws.
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void showsThePostAndItsRepliesLive() {
        ActivityReplies activity = open(null);
        assertEquals("Bob Roe", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("Where is the library?", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(0, list(activity).getAdapter().getItemCount());
        bobReply("Second floor.", 0);
        // Changing the post's followCount after opening shows that the header follows the database
        // live.
        FirebaseDatabase.getInstance().getReference().child("posts/" + post + "/followCount").setValue(3);
        TestSupport.idle();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("Second floor.", row(activity, 0).replyTV.getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.followCount)).getText().toString());

        // Started without a post key, the screen opens the main screen and closes.
        ActivityReplies none = Robolectric.buildActivity(ActivityReplies.class).create().get();
        // Without a post_key the screen finishes and starts ActivityMain instead.
        assertTrue(none.isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void textReplyIsWrittenToBothCopiesAndCountedOnThePost() throws Exception {
        ActivityReplies activity = open("Ann Lee");
        View dialog = replyDialog(activity);
        ((EditText) dialog.findViewById(R.id.rep_text)).setText("Second floor.");
        click(dialog.findViewById(R.id.positive));

        assertEquals("Posted.", snackbar(activity.findViewById(R.id.snack)));
        Map<?, ?> replies = (Map<?, ?>) value("replyToPost/" + post);
        // Only one reply exists, so the first key is its key.
        String key = (String) replies.keySet().iterator().next();
        Map<?, ?> reply = (Map<?, ?>) replies.get(key);
        assertEquals("Second floor.", reply.get("replyText"));
        assertEquals(uid(), reply.get("uid"));
        assertEquals(post, reply.get("QId"));
        // The userReply copy equals the replyToPost copy as a whole map.
        assertEquals(reply, value("userReply/" + uid() + "/" + key));
        // replyCount goes to 1 in both copies of the post.
        assertEquals(1L, value("posts/" + post + "/replyCount"));
        assertEquals(1L, value("userPosts/" + BOB + "/" + post + "/replyCount"));
        // Records the replier under replies/POST/AUTHOR.
        assertEquals(true, value("replies/" + post + "/" + BOB + "/" + uid()));
        assertEquals("Second floor.", row(activity, 0).replyTV.getText().toString());
        AppLauncher.save(activity, "test-replies");
    }

    @Test
    public void linkIsCheckedBeforeItIsAddedToTheReply() {
        ActivityReplies activity = open("Ann Lee");
        View dialog = replyDialog(activity);
        TextView url = dialog.findViewById(R.id.sharing_url);
        enterLink(dialog, "not a link");
        // The invalid link's message is shown in the dialog's own window and the link line stays
        // hidden.
        assertEquals("That is not a valid link.", snackbar(dialog));
        assertEquals(View.GONE, url.getVisibility());

        enterLink(dialog, "https://example.com/map");
        assertEquals(View.VISIBLE, url.getVisibility());
        click(dialog.findViewById(R.id.positive));
        Map<?, ?> replies = (Map<?, ?>) value("replyToPost/" + post);
        assertEquals("https://example.com/map", ((Map<?, ?>) replies.values().iterator().next()).get("url"));
        assertEquals("https://example.com/map", row(activity, 0).url.getText().toString());
    }

    @Test
    public void cameraAndGalleryPhotosAreUploadedAndShown() throws Exception {
        ActivityReplies activity = open("Ann Lee");
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Filled with a colour so the saved images hold real pixel data.
        photo.eraseColor(0xff3366cc);
        View dialog = replyDialog(activity);
        Intent camera = pick(activity, dialog, R.id.camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries the bitmap in the data extra.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        TestSupport.idle();
        click(dialog.findViewById(R.id.positive));

        // The gallery path gets the same bitmap written to a temporary PNG and returned as a file
        // URI.
        File file = File.createTempFile("gallery", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        dialog = replyDialog(activity);
        Intent gallery = pick(activity, dialog, R.id.photo);
        // The gallery request is a chooser wrapping an ACTION_GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestSupport.idle();
        click(dialog.findViewById(R.id.positive));
        // A text-only reply after them carries no image.
        dialog = replyDialog(activity);
        ((EditText) dialog.findViewById(R.id.rep_text)).setText("Text only.");
        click(dialog.findViewById(R.id.positive));

        Map<?, ?> replies = (Map<?, ?>) value("replyToPost/" + post);
        // Two photo replies and one text reply.
        assertEquals(3, replies.size());
        for (Object reply : replies.values()) {
            if ("Text only.".equals(((Map<?, ?>) reply).get("replyText"))) {
                assertEquals("", ((Map<?, ?>) reply).get("feedImage"));
                continue;
            }
            // Each uploaded image sits under posts/UID/ for the replier's uid and decodes to a
            // real bitmap.
            File uploaded = new File(Uri.parse((String) ((Map<?, ?>) reply).get("feedImage")).getPath());
            assertTrue(uploaded.getPath(), uploaded.getPath().contains("posts/" + uid() + "/"));
            assertTrue(decode(uploaded.getPath()).getWidth() > 0);
        }
        assertEquals(View.VISIBLE, row(activity, 0).feedImageView.getVisibility());
    }

    @Test
    public void emptyReplyWritesNothing() {
        ActivityReplies activity = open("Ann Lee");
        click(replyDialog(activity).findViewById(R.id.positive));
        // An empty reply shows this message and writes nothing under replyToPost.
        assertEquals("Nothing to post: add text, a link or a picture.", snackbar(activity.findViewById(R.id.snack)));
        assertNull(value("replyToPost"));
    }

    @Test
    public void signedOutActionsOnlyShowMessages() {
        ActivityReplies activity = open(null);
        // Seeded so the like and report buttons have a row to click.
        String reply = "replyToPost/" + post + "/" + bobReply("Second floor.", 0);
        click(activity.findViewById(R.id.reply_button));
        assertEquals("Please login to add.", snackbar(activity.findViewById(R.id.snack)));
        click(activity.findViewById(R.id.followButton));
        assertEquals("Please login.", snackbar(activity.findViewById(R.id.snack)));
        click(row(activity, 0).likeButton);
        assertEquals("Please login.", snackbar(activity.findViewById(R.id.snack)));
        click(row(activity, 0).button1);
        assertEquals("Please login.", snackbar(activity.findViewById(R.id.snack)));
        // None of the signed-out actions wrote anything.
        assertNull(value("posts/" + post + "/follow"));
        assertNull(value(reply + "/like"));
        assertNull(value(reply + "/mark"));
    }

    @Test
    public void likeAndUnlikeChangeBothCopiesAndTheRating() {
        ActivityReplies activity = open("Ann Lee");
        String key = bobReply("Second floor.", 0);
        FirebaseDatabase.getInstance().getReference().child("users/" + BOB + "/likeCount").setValue(5);
        String[] copies = {"replyToPost/" + post + "/" + key, "userReply/" + BOB + "/" + key};
        // Base of the rating: the reply's own timeStamp.
        long time = (Long) value(copies[0] + "/timeStamp");
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Worked: liked = timeStamp + N*(1 - e^(-1/L)) cast to long, with N = rating_recipe_N and
        // L = rating_recipe_Like; N 1000 and L 10 give 1000*(1 - e^-0.1) ≈ 95.16, so 95 is added.
        long liked = time + (long) (config.getLong("rating_recipe_N")
                * (1 - Math.exp(-1 / (double) config.getLong("rating_recipe_Like"))));

        click(row(activity, 0).likeButton);
        for (String copy : copies) {
            assertEquals(1L, value(copy + "/likeCount"));
            assertEquals(true, value(copy + "/like/" + uid()));
            assertEquals(liked, value(copy + "/rating"));
        }
        assertEquals(true, value("likes/" + post + "/" + BOB + "/" + uid()));
        // The author's likeCount goes from 5 to 6.
        assertEquals(6L, value("users/" + BOB + "/likeCount"));
        assertEquals("1", row(activity, 0).likeCount.getText().toString());

        // A second click unlikes: count 0, the like map removed, the rating back to timeStamp and
        // the author back to 5.
        click(row(activity, 0).likeButton);
        for (String copy : copies) {
            assertEquals(0L, value(copy + "/likeCount"));
            assertNull(value(copy + "/like"));
            assertEquals(time, value(copy + "/rating"));
        }
        assertEquals(5L, value("users/" + BOB + "/likeCount"));
    }

    @Test
    public void ownReplyIsDeletedFromBothCopies() {
        ActivityReplies activity = open("Ann Lee");
        View dialog = replyDialog(activity);
        ((EditText) dialog.findViewById(R.id.rep_text)).setText("Second floor.");
        click(dialog.findViewById(R.id.positive));
        String key = (String) ((Map<?, ?>) value("replyToPost/" + post)).keySet().iterator().next();

        ReplyViewHolder row = row(activity, 0);
        // Own reply: button offers delete and the report button1 is hidden.
        assertEquals(activity.getString(R.string.delete_post), row.button.getText().toString());
        assertEquals(View.GONE, row.button1.getVisibility());
        click(row.button);
        // The only reply is gone, so the whole replyToPost/POST node is empty.
        assertNull(value("replyToPost/" + post));
        assertNull(value("userReply/" + uid() + "/" + key));
        // replyCount drops back to 0 in both post copies.
        assertEquals(0L, value("posts/" + post + "/replyCount"));
        assertEquals(0L, value("userPosts/" + BOB + "/" + post + "/replyCount"));
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void secondReportBySamePersonCountsNothing() {
        ActivityReplies activity = open("Ann Lee");
        String key = bobReply("Buy my notes!", 0);
        String[] copies = {"replyToPost/" + post + "/" + key, "userReply/" + BOB + "/" + key};
        // The first report, from button0, counts notUseful; button1 by the same person adds no
        // spam and is disabled.
        click(row(activity, 0).button0);
        click(row(activity, 0).button1);
        for (String copy : copies) {
            assertEquals(1L, value(copy + "/notUseful"));
            assertEquals(0L, value(copy + "/spam"));
            assertEquals(true, value(copy + "/mark/" + uid()));
        }
        assertFalse(row(activity, 0).button1.isEnabled());
    }

    @Test
    public void spamReportReachingSpamLimitRemovesBothCopies() {
        ActivityReplies activity = open("Ann Lee");
        // Seeded one below spam_limit, so a single spam report reaches it; a limit of 5 seeds 4.
        String key = bobReply("Buy my notes!", (int) FirebaseRemoteConfig.getInstance().getLong("spam_limit") - 1);
        click(row(activity, 0).button1);
        // Reaching the limit removes both copies of the reply.
        assertNull(value("replyToPost/" + post));
        assertNull(value("userReply/" + BOB + "/" + key));
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void followThePostUpdatesBothCopies() {
        ActivityReplies activity = open("Ann Lee");
        click(activity.findViewById(R.id.followButton));
        for (String copy : new String[]{"posts/" + post, "userPosts/" + BOB + "/" + post}) {
            // Both post copies get followCount 1 and the follower's uid.
            assertEquals(1L, value(copy + "/followCount"));
            assertEquals(true, value(copy + "/follow/" + uid()));
        }
        assertEquals("1", ((TextView) activity.findViewById(R.id.followCount)).getText().toString());
    }

    @Test
    public void screenIsSharedAsAnImage() throws Exception {
        ActivityReplies activity = open("Ann Lee");
        // Granted up front, so sharing proceeds without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(activity.findViewById(R.id.shareButton));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Bitmap image = decode(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The image is 300 px taller than the snack view: a 1000 px view gives 1300.
        assertEquals(activity.findViewById(R.id.snack).getHeight() + 300, image.getHeight());
    }

    @Test
    public void postAuthorAndReplyAuthorOpenTheirProfiles() {
        // Opened signed out: opening profiles needs no login.
        ActivityReplies activity = open(null);
        bobReply("Second floor.", 0);
        click(activity.findViewById(R.id.name));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityProfileWithFeed.class.getName(), intent.getComponent().getClassName());
        assertEquals(BOB, intent.getStringExtra("uid"));
        assertEquals("Bob Roe", intent.getStringExtra("name"));
        click(row(activity, 0).name);
        // The reply author's name opens the same profile screen for uid bob.
        assertEquals(BOB, shadowOf(activity).getNextStartedActivity().getStringExtra("uid"));
    }
}
