package com.velrilix.ipsum;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
        final DataSnapshot[] posts = new DataSnapshot[2];
        FirebaseDatabase.getInstance().getReference().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot root) {
                posts[0] = root.child("posts");
                posts[1] = root.child("userPosts").child(uid);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestSupport.idle();
        DataSnapshot post = posts[0].getChildren().iterator().next();
        assertEquals("Where is the library?", post.child("title").getValue());
        assertEquals(post.getValue(), posts[1].child(post.getKey()).getValue());
        TextView title = activity.findViewById(R.id.list).findViewById(R.id.title);
        assertEquals("Where is the library?", title.getText().toString());
        AppLauncher.save(activity, "test-new-post");
    }
}
