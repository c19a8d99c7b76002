/*
 * Sets up the main screen: a ViewPager of three fragments linked to the feed, search and profile
 * tabs, a Google sign-in client whose unresolved connection failures go to the profile fragment,
 * and a floating menu whose share action opens a post dialog. A confirmed post must have a
 * signed-in user and a non-blank title. It is then written in one updateChildren call under both
 * /posts/<key> and /userPosts/<uid>/<key>, so the feed and the author's own list hold the same
 * map. Sign-out clears Firebase, the Google client and the stored session together.
 */
package com.velrilix.ipsum;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.velrilix.ipsum.feed.FeedQuery;

import java.util.HashMap;
import java.util.Map;

/**
 * Launcher: the feed, search and profile screens as tabs, the floating menu that shares a new
 * post, and sign-out.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * Public and static, and replaced each time onCreate runs; the sign-out action below reads it,
     * so it must be built before sign-out is chosen.
     */
    public static GoogleApiClient mGoogleApiClient;
    CoordinatorLayout coordinatorLayout;
    FloatingActionsMenu fabMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // UserSessionManager's static methods need an instance first.
        new UserSessionManager(this);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        // Kept in a local because the same instance is both the third page and the failure
        // listener given to enableAutoManage.
        final FragmentProfile fragmentProfile = new FragmentProfile();
        // The adapter hands out these prebuilt instances by index, so this array and titles must
        // keep the same order and length.
        final Fragment[] screens = {new FeedQuery(), new FragmentAdvice(), fragmentProfile};
        final int[] titles = {R.string.tab_feed, R.string.tab_search, R.string.tab_profile};
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of length - 1 (2 here) keeps all three pages attached, so switching tabs does
        // not destroy and rebuild a fragment's view.
        viewPager.setOffscreenPageLimit(screens.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return screens[position];
            }

            @Override
            public int getCount() {
                return screens.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        // Asks Google sign-in for an ID token issued to the web client id, plus the account's
        // email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // enableAutoManage ties connect and disconnect to this activity's lifecycle and sends
        // failures it cannot resolve to fragmentProfile.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, fragmentProfile)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        fabMenu = (FloatingActionsMenu) findViewById(R.id.fab_menu);
        findViewById(R.id.fab_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.collapse();
                shareDialog();
            }
        });
    }

    /**
     * Reuses the sharing layout but hides the reply text, camera, photo and link controls, leaving
     * the user's name, a title field and the two buttons.
     */
    private void shareDialog() {
        View promptView = LayoutInflater.from(this).inflate(R.layout.sharing_dialog, null);
        for (int id : new int[]{R.id.rep_text, R.id.camera, R.id.photo, R.id.link}) {
            promptView.findViewById(id).setVisibility(View.GONE);
        }
        ((TextView) promptView.findViewById(R.id.userName)).setText(UserSessionManager.getUserDetailString("full_name"));
        final EditText titleText = (EditText) promptView.findViewById(R.id.title_text);
        titleText.setHint(R.string.share_hint);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(promptView).create();
        promptView.findViewById(R.id.negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        promptView.findViewById(R.id.positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before any check, so a rejected post still closes the dialog, is
                // reported only by a Snackbar, and the typed title is gone.
                dialog.dismiss();
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // trim makes a title of only spaces count as empty; the sign-in check runs first,
                // so with no user and no title the login message is the one shown.
                String title = titleText.getText().toString().trim();
                if (user == null) {
                    Snackbar.make(coordinatorLayout, "Login to share.", Snackbar.LENGTH_LONG).show();
                } else if (title.equals("")) {
                    Snackbar.make(coordinatorLayout, R.string.sharing_content_empty, Snackbar.LENGTH_LONG).show();
                } else {
                    DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                    // push() only makes a new unique key here; nothing is written until
                    // updateChildren, which uses that key for both copies.
                    String key = mDatabase.child("posts").push().getKey();
                    // A missing photo URL becomes an empty string, and the university comes from
                    // UserSessionManager.
                    Map<String, Object> postValues = new ModelPosts(user.getUid(), user.getDisplayName(),
                            user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "",
                            UserSessionManager.getUserDetailString("current_university"),
                            title, 1L, false, 0, 0, 0, 0, 0, 1L).toMap();
                    Map<String, Object> childUpdates = new HashMap<>();
                    childUpdates.put("/posts/" + key, postValues);
                    childUpdates.put("/userPosts/" + user.getUid() + "/" + key, postValues);
                    // One multi-path update sets both paths together, so either both copies are
                    // written or neither is. No completion listener is attached, so the success
                    // Snackbar appears as soon as the update is issued.
                    mDatabase.updateChildren(childUpdates);
                    Snackbar.make(coordinatorLayout, R.string.share_sucess, Snackbar.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sign_out) {
            // Signs out of Firebase, the Google client and the stored session in turn; returning
            // true marks the item as handled.
            FirebaseAuth.getInstance().signOut();
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            UserSessionManager.logoutUserSP();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Scales the image down so that neither side passes maxImageSize, keeping its proportions.
     */
    public static Bitmap scaleDown(Bitmap image, float maxImageSize, boolean filter) {
        // The ratio is the smaller of the two side limits, capped at 1 so small images are not
        // enlarged. Example: 2000x1000 with maxImageSize 500 gives min(0.25, 0.5) = 0.25, so
        // 500x250; 300x200 with 500 gives ratio 1 and stays 300x200.
        float ratio = Math.min(1f, Math.min(maxImageSize / image.getWidth(), maxImageSize / image.getHeight()));
        int width = Math.round(ratio * image.getWidth());
        int height = Math.round(ratio * image.getHeight());
        return Bitmap.createScaledBitmap(image, width, height, filter);
    }
}
