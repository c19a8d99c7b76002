/*
 * Shows one user's profile header and counts that profile view. onCreate reads the uid, name and
 * picture from the launching intent. It holds back the shared-element enter transition until
 * Picasso has loaded the picture or failed. It then runs a Realtime Database transaction on
 * users/<uid> that raises profileViewCount, fills the profile rows from the committed snapshot,
 * and copies the new count into matching Firestore user documents. The options menu switches the
 * country, department, intern and supervisor rows between hidden and shown, and rowsCollapsed
 * tells onCreateOptionsMenu which of the two items to offer.
 */
package com.velrilix.ipsum.feed;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.velrilix.ipsum.ModelProfile;
import com.velrilix.ipsum.R;
import com.velrilix.ipsum.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class ActivityProfileWithFeed extends AppCompatActivity {
     /**
      * App bar that both menu actions expand again after changing the rows.
      */
     AppBarLayout bar;
     /**
      * Row containers for the profile fields; the four for department, intern, country and
      * supervisor are also switched by the menu.
      */
     RelativeLayout cARL, amRL, departmentRL, internRL, countryRL, supervisorRL;
     TextView cU, aM, department, intern, country, supervisor , represents, counts;
     private ImageView appBarBgImage;
     /**
      * Static, so the values outlive this activity instance, and a start without extras keeps
      * those of the previous launch.
      */
     public static String postOwnerUid, imageUri;
     /**
      * Written only by onOptionsItemSelected and read by onCreateOptionsMenu.
      */
     int rowsCollapsed = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_feed);

        // Every branch of the picture load below calls supportStartPostponedEnterTransition; a
        // path without that call would leave the enter transition held.
        supportPostponeEnterTransition();

        final Bundle extras = getIntent().getExtras();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (extras != null) {
            // The uid here picks the database node that the transaction and the Firestore query
            // below read and write.
            postOwnerUid = extras.getString("uid");
            toolbar.setTitle(extras.getString("name"));
            imageUri = extras.getString("profilePic");
        }
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bar = findViewById(R.id.MyAppbar);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapse_toolbar);
        collapsingToolbarLayout.setTitleEnabled(false);

        appBarBgImage = (ImageView) findViewById(R.id.bgheader);
        // Tints the header background with the primary-dark color.
        appBarBgImage.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        FloatingActionButton msg = findViewById(R.id.msg);
        msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String message = "Feature coming soon.";
                Snackbar.make(findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_LONG).show();
            }
        });

        RoundedImageView dp = findViewById(R.id.img_Profile);
        // setTransitionName exists only from API 21; older devices, and a start without extras,
        // skip the shared-element name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && extras != null) {
            dp.setTransitionName(extras.getString("transition"));
        }

        // With no picture URL there is no load callback, so the default drawable is shown and the
        // transition is resumed at once.
        if(imageUri == null || imageUri.equals("")){
            Picasso.with(ActivityProfileWithFeed.this)
                    .load(R.drawable.ic_person)
                    .into(dp);
            supportStartPostponedEnterTransition();
        } else {
            // Asks for the larger image by swapping the size segment, e.g. ".../s96-c/photo.jpg"
            // becomes ".../s512-c/photo.jpg"; a URL without that segment is used unchanged.
            String dpUrl = imageUri.replace("s96-c/photo.jpg", "s512-c/photo.jpg");
            // onlyScaleDown shrinks images larger than 512x512 but leaves smaller ones unscaled,
            // and centerCrop fills the square view.
            Picasso.with(ActivityProfileWithFeed.this)
                    .load(dpUrl)
                    .placeholder(R.drawable.ic_person)
                    .error(R.drawable.ic_person)
                    .resize(512,512)
                    .onlyScaleDown()
                    .centerCrop()
                    .into(dp, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            supportStartPostponedEnterTransition();
                        }

                        @Override
                        public void onError() {
                            // Resuming on error too keeps a failed download from holding the
                            // transition.
                            supportStartPostponedEnterTransition();
                        }
                    });
        }

        cU = findViewById(R.id.cAffiliation);
        aM = findViewById(R.id.almaMater);
        country = findViewById(R.id.country);
        department = findViewById(R.id.department);
        intern = findViewById(R.id.intern);
        supervisor = findViewById(R.id.supervisor);
        counts = findViewById(R.id.count);
        represents = findViewById(R.id.represent);
        cARL = findViewById(R.id.cAffiliationRL);
        amRL = findViewById(R.id.almaMaterRL);
        departmentRL = findViewById(R.id.departmentRL);
        internRL = findViewById(R.id.internRL);
        countryRL = findViewById(R.id.countryRL);
        supervisorRL = findViewById(R.id.supervisorRl);

        final DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("users").child(postOwnerUid);
            // The handler may run more than once if the node changes concurrently, so
            // doTransaction only derives the new value from the MutableData it is given.
            userRef.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    ModelProfile p = mutableData.getValue(ModelProfile.class);
                    // With no user node, nothing is written and the snapshot in onComplete holds
                    // no profile.
                    if (p == null) {
                        return Transaction.success(mutableData);
                    }

                    if (p.profileViewCount == null) {
                        // A missing count is first stored as 0, not 1: the first view stores 0 and
                        // the next turns 0 into 1.
                        p.profileViewCount = 0;
                        mutableData.setValue(p);
                        return Transaction.success(mutableData);
                    }
                    p.profileViewCount = p.profileViewCount + 1;

                    // Set value and report transaction success
                    mutableData.setValue(p);
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b,
                                       DataSnapshot dataSnapshot) {
                    // Transaction completed; a failed one has no snapshot to read.
                    if (databaseError != null) {
                        return;
                    }
                    // The snapshot holds the value as committed, so p.profileViewCount is the
                    // count after this view.
                    final ModelProfile p = dataSnapshot.getValue(ModelProfile.class);
                    if(p != null){

                        if(p.representative == null || p.representative.trim().isEmpty()){
                            represents.setVisibility(View.GONE);
                        } else {
                            represents.setVisibility(View.VISIBLE);
                            represents.setText(p.representative);
                        }

                        // Missing counts display as zero, e.g. likeCount null and followCount 4
                        // give "0 Likes | 4 Follows".
                        Integer likeCount = 0 ,followCount = 0;
                        if(p.likeCount != null){
                            likeCount = p.likeCount;
                        }

                        if(p.followCount != null){
                            followCount = p.followCount;
                        }

                        counts.setText(likeCount +" Likes | "+ followCount +" Follows");

                        // The affiliation and alma mater rows are shown whenever they have text.
                        if (p.cUid == null || p.cUid.trim().isEmpty()) {
                            cARL.setVisibility(View.GONE);
                        } else {
                            cU.setText(p.cUid);
                            cARL.setVisibility(View.VISIBLE);
                        }

                        if (p.aMid == null || p.aMid.trim().isEmpty()) {
                            amRL.setVisibility(View.GONE);
                        } else {
                            aM.setText(p.aMid);
                            amRL.setVisibility(View.VISIBLE);
                        }

                        // The four rows from here on are only hidden when empty and never made
                        // visible here; they appear through the layout's own setting or the "more"
                        // menu action.
                        if (p.country == null || p.country.trim().isEmpty()) {
                            countryRL.setVisibility(View.GONE);
                        } else {
                            country.setText(p.country);
                        }

                        if (p.iUid == null || p.iUid.trim().isEmpty()) {
                            internRL.setVisibility(View.GONE);
                        } else {
                            intern.setText(p.iUid);
                        }

                        if (p.department == null || p.department.trim().isEmpty()) {
                            departmentRL.setVisibility(View.GONE);
                        } else {
                            department.setText(p.department);
                        }

                        if (p.supervisor == null || p.supervisor.trim().isEmpty()) {
                            supervisorRL.setVisibility(View.GONE);
                        } else {
                            supervisor.setText(p.supervisor);
                        }
                    }

                    // Copies the new view count into every Firestore user document whose uid field
                    // matches. Merge keeps the document's other fields. Without a user node there
                    // is no count to copy.
                    if (p == null) {
                        return;
                    }
                    final CollectionReference mDatabase = FirebaseFirestore.getInstance().collection("users");
                    mDatabase.whereEqualTo("uid", postOwnerUid)
                            .get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {
                                        // Each matching document gets the merge write; no match
                                        // writes nothing, and a failed query is ignored.
                                        for (QueryDocumentSnapshot document : task.getResult()) {
                                            Map<String, Object> profile = new HashMap<>();
                                            profile.put("profileViewCount", p.profileViewCount);
                                            mDatabase.document(document.getId()).set(profile, SetOptions.merge());
                                        }
                                    }
                                }
                            });
                }
            });
    }

    @Override
    public void onBackPressed() {
        // Ends the activity directly instead of running the default back handling.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile, menu);
        // rowsCollapsed == 0 means the extra rows are expanded, so only "less" is offered; the
        // starting value 1 offers only "more".
        if (rowsCollapsed == 0) {
            menu.findItem(R.id.action_more).setVisible(false);
        }
        else {
            menu.findItem(R.id.action_less).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Rows are shown only when their text is non-blank, so a field the snapshot left unset,
        // whose text stays as the layout set it, does not reappear.
        if (id == R.id.action_more) {
            // invalidateOptionsMenu reruns onCreateOptionsMenu so the item swap follows
            // rowsCollapsed.
            rowsCollapsed = 0;
            invalidateOptionsMenu();

                if (country.getText() != null && !country.getText().toString().trim().isEmpty()) {
                    countryRL.setVisibility(View.VISIBLE);
                }
                if (department.getText() != null && !department.getText().toString().trim().isEmpty()) {
                    departmentRL.setVisibility(View.VISIBLE);
                }
                if (intern.getText() != null && !intern.getText().toString().trim().isEmpty()) {
                    internRL.setVisibility(View.VISIBLE);
                }
                if (supervisor.getText() != null && !supervisor.getText().toString().trim().isEmpty()) {
                    supervisorRL.setVisibility(View.VISIBLE);
                }
                // Expands the app bar after the row change.
                bar.setExpanded(true);
                return true;
            }

        else if (id == R.id.action_less) {
            rowsCollapsed = 1;
            invalidateOptionsMenu();
            // "Less" hides all four rows whatever their text.
            countryRL.setVisibility(View.GONE);
            departmentRL.setVisibility(View.GONE);
            internRL.setVisibility(View.GONE);
            supervisorRL.setVisibility(View.GONE);
            bar.setExpanded(true);
            return true;
            }
        // Any other item, such as a system one, goes to the default handling.
        return super.onOptionsItemSelected(item);
        }
}
