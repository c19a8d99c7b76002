package com.velrilix.ipsum;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainTest {

    @Test
    public void newPostIsWrittenToBothCopiesAndShownInTheFeed() throws Exception {
        ActivityMain activity = TestSupport.signIn(TestSupport.start(), "Ann Lee");
        TestSupport.showTab(activity, 0);
        activity.findViewById(R.id.fab_share).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        ((EditText) dialog.findViewById(R.id.title_text)).setText("Where is the library?");
        dialog.findViewById(R.id.positive).performClick();
        TestSupport.idle();

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DataSnapshot post = TestSupport.read("posts").getChildren().iterator().next();
        assertEquals("Where is the library?", post.child("title").getValue());
        assertEquals(post.getValue(), TestSupport.read("userPosts/" + uid + "/" + post.getKey()).getValue());
        TextView title = activity.findViewById(R.id.list).findViewById(R.id.title);
        assertEquals("Where is the library?", title.getText().toString());
        AppLauncher.save(activity, "test-new-post");
    }

    @Test
    public void newPostNeedsASignedInUserAndATitle() {
        ActivityMain activity = TestSupport.start();
        activity.findViewById(R.id.fab_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        TestSupport.assertSnackbar(activity, "Login to share.");

        activity = TestSupport.signIn(activity, "Ann Lee");
        activity.findViewById(R.id.fab_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        TestSupport.assertSnackbar(activity, activity.getString(R.string.sharing_content_empty));
        assertFalse(TestSupport.read("posts").exists());
    }
}
