/*
 * Shows one post with its live list of replies and lets a signed-in user follow the post, share a
 * framed screenshot, write a reply with text, a link or an image, and like, report or delete
 * replies. onCreate reads the post key and builds the database references and Remote Config
 * values. onStart fills the header once, keeps the follow count live and creates a ReplyAdapter
 * that mirrors replyToPost/<key>; onStop detaches both live listeners. A new reply is written to
 * replyToPost and userReply in one multi-path update. onCommentPosted then updates the posts and
 * userPosts copies of the post in separate transactions. Static fields (user, mPostKey,
 * postOwnerUid, the rating and limit values, the Remote Config instance) carry state to the static
 * adapter and static methods, so only the latest instance's values are seen.
 */
package com.velrilix.ipsum.feed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.velrilix.ipsum.ActivityMain;
import com.velrilix.ipsum.FragmentFeed;
import com.velrilix.ipsum.ModelPosts;
import com.velrilix.ipsum.ModelProfile;
import com.velrilix.ipsum.ModelReplies;
import com.velrilix.ipsum.R;
import com.velrilix.ipsum.RoundedImageView;
import com.velrilix.ipsum.UserSessionManager;
import com.velrilix.ipsum.Utility;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for a single post and its replies; a post key must arrive in the "post_key" intent extra,
 * or the screen hands off to ActivityMain.
 */
public class ActivityReplies extends AppCompatActivity{

    /**
     * Read again in onCreate, so a sign-in or sign-out since the class was loaded is reflected.
     */
    static FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    /**
     * Points at posts/<key>; the one-shot header listener, the live count listener and the follow
     * toggle all use this reference.
     */
    private DatabaseReference mPostReferenceGlobal;
    /**
     * Points at userPosts/<ownerUid>/<key>; it is assigned inside the header listener, just before
     * the follow click handler that uses it is installed.
     */
    private DatabaseReference mPostReferenceLocal;
    /**
     * Points at replyToPost/<key>, the node whose children the adapter turns into list rows.
     */
    private DatabaseReference mRepliesReference;
    /**
     * Holds only the live follow-count listener, so onStop can remove it; the header listener is
     * single-value and needs no removal.
     */
    private ValueEventListener mPostListener;
    /**
     * Static so reply submission and the static adapter code can build userPosts and posts paths
     * for the post being shown.
     */
    public static String mPostKey;
    /**
     * Filled from the first post snapshot; reply submission and reply deletion build
     * userPosts/<postOwnerUid>/... paths from it, so they rely on that snapshot having arrived.
     */
    public static String postOwnerUid;
    private RecyclerView mRepliesRecycler;
    /**
     * Replaced on every onStart; each new adapter attaches its own child listener and starts from
     * empty lists.
     */
    private ReplyAdapter mAdapter;

    /**
     * Database root, used for push keys and the multi-path reply write.
     */
    private DatabaseReference mFirebaseRef = FirebaseDatabase.getInstance().getReference();
    String imageName;
    /**
     * Set to the storage download URL after an image upload, or to "" for a text-only reply, then
     * stored in the reply.
     */
    private String downloadUrl = "";

    /**
     * Request codes checked in onActivityResult: 0 means a camera capture and 7 means a gallery
     * pick.
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 7;
    /**
     * Records which picker button was pressed, so onRequestPermissionsResult can start that picker
     * once the permission is granted.
     */
    String userChosenTask;

    private RoundedImageView profilePic, replyPhoto;
    RelativeLayout snackLayout;
    private TextView title, followCount;
    private TextView name, timestamp;
    private ToggleButton followButton;
    /**
     * The reply composer; a new one is created on each replyDialog call, and the submit, cancel
     * and upload callbacks dismiss it.
     */
    AlertDialog shareMomentDialog;
    private Button shareButton;
    private ProgressDialog progressDialog;
    /**
     * Opens the post author's profile; the same listener is shared by the avatar and the name.
     */
    View.OnClickListener profileClickListener;

    /**
     * Remote Config values read in onCreate: the first two shape a reply's rating in
     * onLikeClicked, and limit is the report count that removes a reply in onReportClicked.
     */
    static Long ratingLikeScale;
    static Long ratingMaxScore;
    static Long limit;

    /**
     * Composer views set by replyDialog; linkCheck and the image result handlers write into them,
     * so those paths only work after the composer has been opened.
     */
    View promptView;
    EditText repText, titletext;
    TextView shareUrl;
    ImageView shareImage;
    /**
     * Static so the static ReplyAdapter can read the "did" value when it decides who sees the
     * delete button.
     */
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply);
        // The static field may be stale from class load, so it is refreshed on every create.
        user = FirebaseAuth.getInstance().getCurrentUser();

        // Get post key from intent
        mPostKey = getIntent().getStringExtra("post_key");
        // Without a key none of the post or reply paths can be built, so the screen opens
        // ActivityMain, finishes and returns before any reference is made.
        if (mPostKey == null) {
            startActivity(new Intent(this, ActivityMain.class));
            finish();
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorSecondary)));

        // Initialize Database
        mPostReferenceGlobal = FirebaseDatabase.getInstance().getReference()
                .child("posts").child(mPostKey);
        // Replies are stored apart from the post, under replyToPost keyed by the same post key.
        mRepliesReference = FirebaseDatabase.getInstance().getReference()
                .child("replyToPost").child(mPostKey);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults from XML make the getLong calls below return usable values even when nothing
        // has been fetched yet.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // The fetch allows values cached up to 3600 seconds and activates only on success. It runs
        // asynchronously, so the getLong reads just below see the values already active (defaults
        // or an earlier activation), not this fetch's result.
        mFirebaseRemoteConfig.fetch(3600L)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activateFetched();
                        }
                    }
                });

        ratingLikeScale = mFirebaseRemoteConfig.getLong("rating_recipe_Like");
        ratingMaxScore = mFirebaseRemoteConfig.getLong("rating_recipe_N");

        // A reply is deleted once its notUseful or spam count becomes exactly this value.
        limit = mFirebaseRemoteConfig.getLong("spam_limit");


        // Initialize Views
        name = (TextView) findViewById(R.id.name);
        timestamp = (TextView) findViewById(R.id.timestamp);
        title = (TextView) findViewById(R.id.title);
        followCount = (TextView) findViewById(R.id.followCount);
        profilePic = (RoundedImageView) findViewById(R.id.profilePic);
        followButton = (ToggleButton) findViewById(R.id.followButton);
        shareButton = (Button) findViewById(R.id.shareButton);
        replyPhoto = (RoundedImageView) findViewById(R.id.reply_photo);

        mRepliesRecycler = (RecyclerView) findViewById(R.id.recycler_replies);
        // The list does not take part in nested scrolling, so scroll gestures are left to the
        // surrounding layout.
        mRepliesRecycler.setNestedScrollingEnabled(false);
        mRepliesRecycler.setLayoutManager(new LinearLayoutManager(this));

        snackLayout = (RelativeLayout) findViewById(R.id.snack);
        LinearLayout replyButton = (LinearLayout) findViewById(R.id.reply_button);
        progressDialog = new ProgressDialog(this);

        // Replies need a signed-in user; without one only a snackbar is shown.
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user != null)
                    replyDialog(mPostKey);
                else
                    Snackbar.make(snackLayout, "Please login to add.",
                            Snackbar.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Attaches the header, count and reply listeners each time the screen starts; onStop removes
     * the live ones, so the two must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Runs once to fill the header and wire up the post-dependent buttons; the click handlers
        // capture this snapshot's post.
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get Post object and use the values to update the UI
                final ModelPosts post = dataSnapshot.getValue(ModelPosts.class);
                // The snapshot is read as a non-null post; postOwnerUid is set here for later
                // reply writes and deletes.
                name.setText(post.name);
                postOwnerUid = post.uid;

                // Renders the post time relative to now, at a resolution of no finer than seconds.
                CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(post.timeStamp, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                timestamp.setText(String.valueOf(timeAgo));

                // This per-owner copy of the post can only be located once the author's uid is
                // known from the snapshot.
                mPostReferenceLocal = FirebaseDatabase.getInstance().getReference()
                        .child("userPosts").child(post.uid).child(mPostKey);

                if (!TextUtils.isEmpty(post.title)) {
                    title.setText(post.title);
                    title.setVisibility(View.VISIBLE);
                } else {
                    title.setVisibility(View.GONE);
                }

                // An empty profilePic string falls back to the bundled account drawable; a URL is
                // loaded, scaled down to at most 512x512 and center-cropped.
                if (!post.profilePic.equals("")) {
                    Picasso.with(getApplicationContext())
                            .load(post.profilePic)
                            .error(R.drawable.account)
                            .placeholder(R.drawable.account)
                            .resize(512, 512)
                            .onlyScaleDown()
                            .centerCrop()
                            .into(profilePic);
                } else {
                    Picasso.with(profilePic.getContext()).load(R.drawable.account).into(profilePic);
                }

                // Loads the current user's stored picture into the reply bar; a
                // NullPointerException here is swallowed and the view is left as it was.
                try {
                    Picasso.with(getApplicationContext())
                            .load(UserSessionManager.getUserDetailString("dp_url"))
                            .error(R.drawable.account)
                            .placeholder(R.drawable.account)
                            .resize(512, 512)
                            .onlyScaleDown()
                            .centerCrop()
                            .into(replyPhoto);
                }catch (NullPointerException e){
                    // ignored
                }

                profileClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent profileIntent = new Intent(getApplicationContext(), ActivityProfileWithFeed.class);
                        profileIntent.putExtra("uid", post.uid);
                        profileIntent.putExtra("name", post.name);
                        profileIntent.putExtra("profilePic", post.profilePic);
                        startActivity(profileIntent);
                    }
                };

                profilePic.setOnClickListener(profileClickListener);
                name.setOnClickListener(profileClickListener);

                // Set follow button state
                try {
                    if (post.follow.containsKey(FirebaseAuth.getInstance().getCurrentUser().getUid()))
                        followButton.setChecked(true);
                    else
                        followButton.setChecked(false);
                } catch (NullPointerException e) {
                    followButton.setChecked(false);
                }
                // Toggles the follow on both copies of the post: the global copy with flag 0 and
                // the per-owner copy with flag 1. FragmentFeed.onStarClicked decides what each
                // flag changes.
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (user != null) {
                            DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("users").child(post.uid);
                            FragmentFeed.onStarClicked(mPostReferenceGlobal, userRef, 0);
                            FragmentFeed.onStarClicked(mPostReferenceLocal, userRef, 1);
                        } else
                            Snackbar.make(snackLayout, "Please login.", Snackbar.LENGTH_LONG).show();
                    }
                });

                // Sharing only goes ahead when Utility.checkPermission returns true.
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utility.checkPermission(ActivityReplies.this))
                            onShareClick(snackLayout);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(ActivityReplies.this, R.string.failed_load_post, Toast.LENGTH_SHORT).show();
            }
        };
        // A single-value listener removes itself after one event, which is why only the count
        // listener is tracked for onStop.
        mPostReferenceGlobal.addListenerForSingleValueEvent(postListener);
        ValueEventListener mCountReferenceListener;

        // Fires on every change to the post node, keeping the follow count current; a null post or
        // null count shows "0".
        mCountReferenceListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get Post object and use the values to update the UI
                final ModelPosts post = dataSnapshot.getValue(ModelPosts.class);

                try {
                    followCount.setText(String.valueOf(post.followCount));
                } catch (NullPointerException e) {
                    followCount.setText("0");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Count failed, log a message
                Log.w("ActivityReplies", "loadPost:onCancelled", databaseError.toException());
                Toast.makeText(ActivityReplies.this, R.string.failed_load_post, Toast.LENGTH_SHORT).show();
            }
        };

        mPostReferenceGlobal.addValueEventListener(mCountReferenceListener);
        mPostListener = mCountReferenceListener;

        // Initialize Reply Listener
        mAdapter = new ReplyAdapter(this, mRepliesReference);
        mRepliesRecycler.setAdapter(mAdapter);
    }

    /**
     * Detaches the live listeners added in onStart; the adapter's rows stay in memory until the
     * next onStart replaces the adapter.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Remove post value event listener
        if (mPostListener != null) {
            mPostReferenceGlobal.removeEventListener(mPostListener);
        }

        // Clean up comments listener
        mAdapter.cleanupListener();
    }

    /**
     * Builds a shareable image from the view: the screenshot is placed 150 px down on a canvas 300
     * px taller, framed, overlaid with a banner and a corner image, saved as JPEG and offered
     * through a share chooser.
     */
    public void onShareClick(View view) {
        Bitmap ret;

        view.setDrawingCacheEnabled(true);

        ret = Bitmap.createBitmap(view.getDrawingCache());

        // Worked example: a 1080x1600 view gives a 1080x1900 canvas. The 150 px stroke is centred
        // on a rectangle inset by 75 px, so it covers the outer 150 px on every side. The
        // screenshot is drawn from y=150 to y=1750 across the full width, covering the side bands,
        // so the black band shows only along the top and bottom.
        Bitmap output = Bitmap.createBitmap(ret.getWidth(), ret.getHeight() + 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint p = new Paint();
        p.setColor(ContextCompat.getColor(view.getContext(), R.color.black));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(150);
        p.setAntiAlias(true);
        canvas.drawRect(new Rect(75, 75, canvas.getWidth() - 75, canvas.getHeight() - 75), p);
        canvas.drawBitmap(ret, 0, 150, null);

        // The screenshot has already been copied onto output, so its pixels can be released here.
        ret.recycle();
        Bitmap banner = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.sharebanner);
        Bitmap image = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.ps);

        // Composes a copy of the framed image: the banner goes at the top-left corner and the
        // second resource at the bottom-right. For example, a 200x100 image on a 1080x1900 canvas
        // is drawn at (880, 1800).
        Bitmap merge = Bitmap.createBitmap(output.getWidth(), output.getHeight(), output.getConfig());
        Canvas can = new Canvas(merge);
        can.drawBitmap(output, new Matrix(), null);
        can.drawBitmap(banner, 0, 0, null);
        can.drawBitmap(image, merge.getWidth() - image.getWidth(), merge.getHeight() - image.getHeight(), null);

        view.setDrawingCacheEnabled(false);
        try {
            // The file is named by the current time in milliseconds under external storage and
            // shared as a file URI; any Throwable in saving or sharing ends in a snackbar instead.
            String path = Environment.getExternalStorageDirectory().toString() + "/" + System.currentTimeMillis() + ".jpg";
            File file = new File(path);
            FileOutputStream fOut = new FileOutputStream(file);
            merge.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(share, getString(R.string.share_using)));
        } catch (Throwable e) {
            e.printStackTrace();
            Snackbar.make(view, "Could not share the screen.", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the full-screen reply composer for postKey and sets the composer fields that the
     * picker, link and submit handlers share.
     */
    private void replyDialog(final String postKey){
        promptView = LayoutInflater.from(this).inflate(R.layout.sharing_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,
                android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        alertDialogBuilder.setView(promptView);

        TextView userName = (TextView) promptView.findViewById(R.id.userName);
        RoundedImageView userPic = (RoundedImageView) promptView.findViewById(R.id.userPic);
        repText = (EditText) promptView.findViewById(R.id.rep_text);
        titletext = (EditText) promptView.findViewById(R.id.title_text);
        // The reply written on submit has no title, so the layout's title field is hidden.
        titletext.setVisibility(View.GONE);
        shareUrl = (TextView) promptView.findViewById(R.id.sharing_url);
        shareImage = (ImageView) promptView.findViewById(R.id.sharing_image);
        Button sharingCamera = (Button) promptView.findViewById(R.id.camera);
        Button sharingPhoto = (Button) promptView.findViewById(R.id.photo);
        Button sharingLink = (Button) promptView.findViewById(R.id.link);
        Button share = (Button) promptView.findViewById(R.id.positive);
        Button dismiss = (Button) promptView.findViewById(R.id.negative);

        repText.setHint("Add your elaborate opinion.");

        userName.setText(UserSessionManager.getUserDetailString("full_name"));
        // With no stored picture URL the composer shows the default account drawable.
        if (UserSessionManager.getUserDetailString("dp_url") != null) {
            Picasso.with(getApplicationContext())
                    .load(UserSessionManager.getUserDetailString("dp_url"))
                    .placeholder(R.drawable.account)
                    .error(R.drawable.account)
                    .resize(512, 512)
                    .onlyScaleDown()
                    .centerCrop()
                    .into(userPic);
        } else {
            Picasso.with(getApplicationContext())
                    .load(R.drawable.account)
                    .into(userPic);
        }

        // userChosenTask is set before the permission check, so a grant that arrives later can
        // still start the right picker.
        sharingCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userChosenTask ="Take Photo";
                if(Utility.checkPermission(ActivityReplies.this))
                    cameraIntent();
            }
        });

        sharingPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userChosenTask ="Choose from Library";
                if(Utility.checkPermission(ActivityReplies.this))
                    galleryIntent();
            }
        });

        sharingLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkCheck();
            }
        });

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMomentDialog.cancel();
            }
        });

        // The dialog is created before its window animations are set; a NullPointerException from
        // getWindow is swallowed, and the dialog is shown without the animation.
        shareMomentDialog = alertDialogBuilder.create();
        try {
            shareMomentDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        }catch (NullPointerException e){
            // ignored
        }
        shareMomentDialog.show();

        // Submit: the preview image is read from its drawing cache. The reply is refused only when
        // the text, the link and that cache are all empty; any non-null cache counts as an image
        // to upload.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage.setDrawingCacheEnabled(true);
                shareImage.buildDrawingCache();
                Bitmap b = shareImage.getDrawingCache();
                // Hides the soft keyboard before the progress dialog or a snackbar appears.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(repText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                if (repText.getText().toString().equals("") &&
                        shareUrl.getText().toString().equals("") && b==null){
                    shareMomentDialog.dismiss();
                    Snackbar.make(snackLayout,
                            R.string.sharing_content_empty, Snackbar.LENGTH_LONG).show();
                }else {
                    progressDialog.show();

                    // The image path writes the reply only inside the upload success callback; the
                    // text path writes at once with downloadUrl cleared.
                    if (b != null) {
                        // Uploads go to posts/<uid>/<millis>.jpg in the bucket; this path needs a
                        // signed-in user, which the reply button checks before the composer opens.
                        StorageReference storageRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://PROJECT_ID.appspot.com/");
                        imageName = System.currentTimeMillis() + ".jpg";
                        final StorageReference childRef = storageRef.child("posts/" + user.getUid() + "/" + imageName);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The preview is passed through ActivityMain.scaleDown with 720, then
                        // encoded as WEBP at quality 77 into memory for putBytes.
                        ActivityMain.scaleDown(b, 720, true)
                                .compress(Bitmap.CompressFormat.WEBP, 77, baos);
                        byte[] byteData = baos.toByteArray();
                        //uploading the image
                        UploadTask uploadTask = childRef.putBytes(byteData);

                        // A failed upload writes nothing to the database; it closes both dialogs
                        // and shows an error.
                        uploadTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                // Handle unsuccessful uploads
                                progressDialog.dismiss();
                                shareMomentDialog.dismiss();
                                Snackbar.make(snackLayout, R.string.share_error, Snackbar.LENGTH_LONG).show();
                            }
                        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                // The download URL from the upload snapshot is stored with the
                                // reply so readers can load the image.
                                downloadUrl = taskSnapshot.getDownloadUrl().toString();

                                Uri user_image;

                                // A user without a photo URL gets an empty string in the reply's
                                // picture field.
                                if (user.getPhotoUrl() != null)
                                    user_image = user.getPhotoUrl();
                                else
                                    user_image = Uri.parse("");

                                // One push key serves as the child name in both copies and is also
                                // stored in the reply, so like, report and delete can rebuild both
                                // paths from pushId.
                                String key = mFirebaseRef.child("/replyToPost/" + postKey).push().getKey();
                                ModelReplies reply = new ModelReplies(user.getUid(),
                                        user.getDisplayName(),
                                        user_image.toString(),
                                        UserSessionManager.getUserDetailString("current_university"),
                                        repText.getText().toString(),
                                        1L,
                                        shareUrl.getText().toString(),
                                        downloadUrl,
                                        0, 0, 0, 1L, key,
                                        postKey);
                                Map<String, Object> postValues = reply.toMap();

                                Map<String, Object> childUpdates = new HashMap<>();

                                // Both copies are written in one updateChildren call, so they
                                // change together; the completion of this write is not observed.
                                childUpdates.put("/replyToPost/" + postKey + "/" + key, postValues);
                                childUpdates.put("/userReply/" + user.getUid() + "/" + key, postValues);
                                mFirebaseRef.updateChildren(childUpdates);

                                // Both copies of the post are updated in separate transactions:
                                // flag 1 for the userPosts copy, which also records the owner in
                                // replies/<postKey>, and flag 0 for the global copy.
                                final DatabaseReference userPostRef = mFirebaseRef.child("userPosts")
                                        .child(postOwnerUid)
                                        .child(mPostKey);
                                final DatabaseReference globalPostRef = mFirebaseRef.child("posts")
                                        .child(mPostKey);

                                onCommentPosted(userPostRef, postOwnerUid, postKey, 1);
                                onCommentPosted(globalPostRef, postOwnerUid, postKey, 0);
                                // The dialogs close and success is shown without waiting for the
                                // database writes or transactions to finish.
                                progressDialog.dismiss();
                                shareMomentDialog.dismiss();
                                Snackbar.make(snackLayout, R.string.share_sucess, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        // A text-only reply carries no image URL left from an earlier reply.
                        downloadUrl = "";
                        Uri user_image;

                        if (user.getPhotoUrl() != null)
                            user_image = user.getPhotoUrl();
                        else
                            user_image = Uri.parse("");

                        // Same key generation, two-path write and post updates as the image
                        // branch, only without an upload.
                        String key = mFirebaseRef.child("/replyToPost/" + postKey).push().getKey();
                        ModelReplies reply = new ModelReplies(user.getUid(),
                                user.getDisplayName(),
                                user_image.toString(),
                                UserSessionManager.getUserDetailString("current_university"),
                                repText.getText().toString(),
                                1L,
                                shareUrl.getText().toString(),
                                downloadUrl,
                                0, 0, 0, 1L, key,
                                postKey);
                        Map<String, Object> postValues = reply.toMap();

                        Map<String, Object> childUpdates = new HashMap<>();

                        childUpdates.put("/replyToPost/" + postKey + "/" + key, postValues);
                        childUpdates.put("/userReply/" + user.getUid() + "/" + key, postValues);
                        mFirebaseRef.updateChildren(childUpdates);

                        final DatabaseReference userPostRef = mFirebaseRef.child("userPosts")
                                .child(postOwnerUid)
                                .child(mPostKey);
                        final DatabaseReference globalPostRef = mFirebaseRef.child("posts")
                                .child(mPostKey);

                        onCommentPosted(userPostRef, postOwnerUid, postKey, 1);
                        onCommentPosted(globalPostRef, postOwnerUid, postKey, 0);
                        progressDialog.dismiss();
                        shareMomentDialog.dismiss();
                        Snackbar.make(snackLayout, R.string.share_sucess, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

    }

    /**
     * Opens a chooser for any image type; the result returns under SELECT_FILE.
     */
    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,
                getString(R.string.select_file)), SELECT_FILE);
    }

    /**
     * No output URI is passed, so the camera returns a small bitmap in the "data" extra, which
     * onCaptureImageResult reads.
     */
    private void cameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Only request code 123 is handled. A grant restarts the picker named by userChosenTask, and a
     * denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(userChosenTask!=null) {
                        if (userChosenTask.equals("Take Photo"))
                            cameraIntent();
                        else if (userChosenTask.equals("Choose from Library"))
                            galleryIntent();
                    }
                }
                break;
        }
    }

    /**
     * Asks for a link in a small dialog; setView with padding is a restricted support-library
     * call, hence the annotation.
     */
    @SuppressLint("RestrictedApi")
    private void linkCheck() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_link));

        final EditText input = new EditText(this);
        builder.setView(input,
                20,0,20,0);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The whole string must match Patterns.WEB_URL, so text with spaces such as "not a
                // link" is rejected; the snackbar shows on the composer view and the link is left
                // unchanged.
                if (!input.getText().toString().isEmpty() &&
                        Patterns.WEB_URL.matcher(input.getText().toString()).matches()) {
                    shareUrl.setText(input.getText().toString());
                    shareUrl.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                } else {
                    Snackbar.make(promptView,
                            R.string.link_invalid, Snackbar.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.getWindow().setWindowAnimations(R.style.DialogAnimation);
        alert.show();
    }

    /**
     * Only RESULT_OK is handled; a cancelled pick or capture leaves the current preview as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }

    /**
     * Saves the camera thumbnail as a quality-100 JPEG named by the current millis under external
     * storage, then shows it as the preview. A failed save is only printed and the preview is
     * still set.
     */
    private void onCaptureImageResult(Intent data) {
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");

        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        shareImage.setImageBitmap(thumbnail);
        shareImage.setVisibility(View.VISIBLE);
    }


    /**
     * A null intent or an IOException leaves bm null; the preview is then cleared but still made
     * visible.
     */
    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {
        Bitmap bm = null;
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        shareImage.setImageBitmap(bm);
        shareImage.setVisibility(View.VISIBLE);
    }

    /**
     * Counts a new reply on one copy of a post in a transaction. It raises replyCount by one and
     * maps the replier's uid to their photo URL in answerPic, overwriting any earlier entry for
     * that uid. It then marks replies/<postKey>/<follower>/<replier> true for each follower, and
     * for the owner too when targetType is 1.
     */
    public static void onCommentPosted(final DatabaseReference postRef,
                                       final String postOwnerUid,
                                       final String postKey,
                                       final int targetType) {
        postRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                ModelPosts p = mutableData.getValue(ModelPosts.class);
                // The handler can first run against a local value that is null before the server's
                // value is known; returning it unchanged lets the transaction retry with real
                // data.
                if (p == null) {
                    return Transaction.success(mutableData);
                }
                p.replyCount++;
                p.answerPic.put(FragmentFeed.getUid(),
                        user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "");

                // These side writes run inside doTransaction, so they may repeat when the
                // transaction retries. Each one sets the same true value, so a repeat changes
                // nothing.
                final DatabaseReference repliesReference = FirebaseDatabase.getInstance().getReference()
                        .child("replies").child(postKey);
                if (targetType == 1)
                    repliesReference.child(postOwnerUid).child(FragmentFeed.getUid())
                            .setValue(true);

                for (Map.Entry<String, Boolean> entry : p.follow.entrySet()) {
                    repliesReference.child(entry.getKey()).child(FragmentFeed.getUid()).setValue(true);
                }

                // Set value and report transaction success
                mutableData.setValue(p);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {
                // Transaction completed
                Log.d("ActivityReplies", "postTransaction:onComplete:" + databaseError);
            }
        });
    }

    /**
     * Keeps two index-aligned lists, reply keys and reply objects, fed by a child listener on
     * replyToPost/<key>, and binds each reply row with its like, options, delete, report and
     * profile actions.
     */
    private static class ReplyAdapter extends RecyclerView.Adapter<ReplyViewHolder> {

        private Context mContext;
        private DatabaseReference mDatabase;
        /**
         * Must stay the same length and order as mReplies; the change and remove handlers find a
         * row's index through this list.
         */
        private List<String> mReplyIds = new ArrayList<>();
        private List<ModelReplies> mReplies = new ArrayList<>();
        private ChildEventListener mChildEventListener;

        public ReplyAdapter(Context context, DatabaseReference ref) {
            mContext = context;
            mDatabase = ref;

            // Create child event listener
            ChildEventListener childEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                    Log.d("ActivityReplies", "onChildAdded:" + snapshot.getKey());

                    ModelReplies reply = snapshot.getValue(ModelReplies.class);

                    // A new comment has been added, add it to the displayed list
                    mReplyIds.add(snapshot.getKey());
                    mReplies.add(reply);

                    // Update the RecyclerView
                    notifyItemInserted(mReplies.size() - 1);
                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {
                    Log.d("ActivityReplies", "onChildChanged:" + snapshot.getKey());

                    ModelReplies newComment = snapshot.getValue(ModelReplies.class);
                    String commentKey = snapshot.getKey();

                    int commentIndex = mReplyIds.indexOf(commentKey);
                    if (commentIndex > -1) {
                        // Replace with the new data
                        mReplies.set(commentIndex, newComment);

                        // Update the RecyclerView
                        notifyItemChanged(commentIndex);
                    } else {
                        Log.w("ActivityReplies", "onChildChanged:unknown_child:" + commentKey);
                    }
                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {
                    Log.d("ActivityReplies", "onChildRemoved:" + snapshot.getKey());

                    String commentKey = snapshot.getKey();

                    int commentIndex = mReplyIds.indexOf(commentKey);
                    if (commentIndex > -1) {
                        // Remove data from the list
                        mReplyIds.remove(commentIndex);
                        mReplies.remove(commentIndex);

                        // Update the RecyclerView
                        notifyItemRemoved(commentIndex);
                    } else {
                        Log.w("ActivityReplies", "onChildRemoved:unknown_child:" + commentKey);
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot snapshot, String previousChildKey) {
                    Log.d("ActivityReplies", "onChildMoved:" + snapshot.getKey());

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.w("ActivityReplies", "postReplies:onCancelled", databaseError.toException());
                    Toast.makeText(mContext, R.string.reply_load_failed,
                            Toast.LENGTH_SHORT).show();
                }
            };
            ref.addChildEventListener(childEventListener);

            // Store reference to listener so it can be removed on stop
            mChildEventListener = childEventListener;
        }

        @Override
        @NonNull
        public ReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.reply_rv, parent, false);
            return new ReplyViewHolder(view);
        }

        /**
         * Binds one reply. The like toggle is checked when the current uid is in reply.like, and
         * one of three button layouts is chosen. The options frame state is restored from
         * reply.optionClicked, because recycled holders lose view state.
         */
        @Override
        public void onBindViewHolder(final ReplyViewHolder holder, final int position) {
            final ModelReplies reply = mReplies.get(position);
            final String key = reply.pushId;

            if (reply.like.containsKey(FragmentFeed.getUid())) {
                holder.likeButton.setChecked(true);
            } else {
                holder.likeButton.setChecked(false);
            }

            // The author, or a user whose uid equals the Remote Config "did" string, sees only the
            // delete button. A user already in reply.mark sees both report buttons disabled and
            // tinted. Everyone else gets the two report buttons.
            if(reply.uid!=null && (reply.uid.equals(FragmentFeed.getUid()) ||
                    mFirebaseRemoteConfig.getString("did").equals(FragmentFeed.getUid()))) {
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setText(R.string.delete_post);
                holder.button0.setVisibility(View.GONE);
                holder.button1.setVisibility(View.GONE);
            } else if(reply.mark.containsKey(FragmentFeed.getUid())){
                holder.button.setVisibility(View.GONE);
                holder.button0.setEnabled(false);
                holder.button0.setVisibility(View.VISIBLE);
                holder.button0.setText(R.string.wrong_tag);
                holder.button0.getBackground().setColorFilter(
                        ContextCompat.getColor(holder.button0.getContext(),R.color.colorPrimary),
                        PorterDuff.Mode.MULTIPLY
                );
                holder.button1.getBackground().setColorFilter(
                        ContextCompat.getColor(holder.button1.getContext(),R.color.colorPrimary),
                        PorterDuff.Mode.MULTIPLY
                );
                holder.button1.setEnabled(false);
                holder.button1.setVisibility(View.VISIBLE);
                holder.button1.setText(R.string.notuse);
            } else {
                holder.button.setVisibility(View.GONE);
                holder.button0.setVisibility(View.VISIBLE);
                holder.button0.setText(R.string.notuse);
                holder.button1.setVisibility(View.VISIBLE);
                holder.button1.setText(R.string.spam_block);
            }

            if(reply.optionClicked){
                holder.optionFrame.setVisibility(View.VISIBLE);
            } else {
                holder.optionFrame.setVisibility(View.INVISIBLE);
            }

            // Seven listeners are passed in order: like, open options, close options, delete,
            // not-useful report, spam report and author profile. The order must match the
            // parameters of ReplyViewHolder.bindToPost.
            holder.bindToPost(reply, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Need to write to both places the reply is stored
                    DatabaseReference repliesGlobalRef = FirebaseDatabase.getInstance().getReference()
                            .child("replyToPost").child(reply.QId).child(key);
                    DatabaseReference repliesLocalRef = FirebaseDatabase.getInstance().getReference().child("userReply")
                            .child(reply.uid)
                            .child(key);
                    // A uid of "login" from FragmentFeed.getUid() is treated as signed out here.
                    if (!FragmentFeed.getUid().equals("login")) {
                        // The replyToPost copy is liked with type 1, which also writes the likes
                        // entry and changes the owner's profile count; the userReply copy with
                        // type 0 changes only the reply.
                        onLikeClicked(repliesGlobalRef,reply.uid, reply.QId, 1);
                        Log.e("reply", reply.QId);
                        onLikeClicked(repliesLocalRef,reply.uid, reply.QId,0);
                    }
                    else {
                        Snackbar.make(holder.card, "Please login.", Snackbar.LENGTH_LONG).show();
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reply.optionClicked = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        // The reveal grows from the frame's top-right corner (cx = width, cy = 0).
                        // Its end radius is twice the larger side, which covers the far corner:
                        // for a 300x120 frame the radius is 600, while the farthest corner is
                        // about 323 px away.
                        int cx = holder.optionFrame.getWidth();
                        int cy = 0;
                        float finalRadius = Math.max(holder.optionFrame.getWidth(), holder.optionFrame.getHeight()) * 2f;
                        //Simply use the circular reveal effect
                        Animator anim = ViewAnimationUtils.createCircularReveal(
                                holder.optionFrame,
                                cx,
                                cy,
                                0,
                                finalRadius
                        );
                        // The frame must be visible before the reveal starts, or the animation
                        // would not be seen.
                        holder.optionFrame.setVisibility(View.VISIBLE);
                        anim.start();
                    } else {
                        holder.optionFrame.setVisibility(View.VISIBLE);
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reply.optionClicked = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int cx = holder.optionFrame.getWidth();
                        int cy = 0;

                        // Shrinks from the same corner back to radius 0, the reverse of the open
                        // reveal.
                        float initialRadius = (float) Math.max(holder.optionFrame.getWidth(), holder.optionFrame.getHeight()) * 2f;

                        Animator anim = ViewAnimationUtils.createCircularReveal(
                                holder.optionFrame,
                                cx,
                                cy,
                                initialRadius,
                                0);

                        // The frame is hidden only when the animation ends, so the shrink stays
                        // visible.
                        anim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                holder.optionFrame.setVisibility(View.INVISIBLE);
                            }
                        });
                        anim.start();
                    } else {
                        holder.optionFrame.setVisibility(View.INVISIBLE);
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes both copies of the reply and lowers the count on the matching copy
                    // of the post: the replyToPost copy pairs with posts/<QId>, and the userReply
                    // copy with userPosts/<postOwnerUid>/<QId>.
                    DatabaseReference repliesGlobalRef = FirebaseDatabase.getInstance().getReference()
                            .child("replyToPost").child(reply.QId).child(key);
                    DatabaseReference repliesLocalRef = FirebaseDatabase.getInstance().getReference().child("userReply")
                            .child(reply.uid)
                            .child(key);
                    DatabaseReference postGlobalRef = FirebaseDatabase.getInstance().getReference()
                            .child("posts")
                            .child(reply.QId);
                    DatabaseReference postLocalRef = FirebaseDatabase.getInstance().getReference()
                            .child("userPosts").child(ActivityReplies.postOwnerUid)
                            .child(reply.QId);
                    onDeleteClicked(repliesGlobalRef, postGlobalRef, 0, reply.uid);
                    onDeleteClicked(repliesLocalRef, postLocalRef, 1, reply.uid);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatabaseReference repliesGlobalRef = FirebaseDatabase.getInstance().getReference()
                            .child("replyToPost").child(reply.QId).child(key);
                    DatabaseReference repliesLocalRef = FirebaseDatabase.getInstance().getReference().child("userReply")
                            .child(reply.uid)
                            .child(key);
                    if (!FragmentFeed.getUid().equals("login")) {
                        // The "useful" key raises notUseful in onReportClicked; both reply copies
                        // are changed, each in its own transaction.
                        onReportClicked(repliesGlobalRef, "useful",0);
                        onReportClicked(repliesLocalRef, "useful",1);
                    }
                    else {
                        Snackbar.make(holder.card, "Please login.", Snackbar.LENGTH_LONG).show();
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatabaseReference repliesGlobalRef = FirebaseDatabase.getInstance().getReference()
                            .child("replyToPost").child(reply.QId).child(key);
                    DatabaseReference repliesLocalRef = FirebaseDatabase.getInstance().getReference().child("userReply")
                            .child(reply.uid)
                            .child(key);
                    if (!FragmentFeed.getUid().equals("login")) {
                        // A spam report goes to both copies; because each copy counts on its own,
                        // they can reach the limit at different times.
                        onReportClicked(repliesGlobalRef, "spam",0);
                        onReportClicked(repliesLocalRef, "spam",1);
                    }
                    else {
                        Snackbar.make(holder.card, "Please login.", Snackbar.LENGTH_LONG).show();
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the author's profile from the row's own context, passing the reply's
                    // uid, name and picture.
                    Intent profileIntent = new Intent(v.getContext(), ActivityProfileWithFeed.class);
                    profileIntent.putExtra("uid", reply.uid);
                    profileIntent.putExtra("name", reply.name);
                    profileIntent.putExtra("profilePic", reply.profilePic);
                    v.getContext().startActivity(profileIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mReplies.size();
        }

        /**
         * Detaches the child listener only; rows already loaded stay in the lists.
         */
        public void cleanupListener() {
            if (mChildEventListener != null) {
                mDatabase.removeEventListener(mChildEventListener);
            }
        }

        /**
         * Deletes one reply copy with a transaction that writes null. Its onComplete then starts
         * the post-count transaction on postRef, without checking databaseError or the committed
         * flag.
         */
        private void onDeleteClicked(DatabaseReference replyRef,
                                    final DatabaseReference postRef,
                                    final Integer type,
                                    final String replyUid) {
            replyRef.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    mutableData.setValue(null);
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b,
                                       DataSnapshot dataSnapshot) {
                    // Transaction completed, update the reply count of the post
                    postRef.runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            ModelPosts post = mutableData.getValue(ModelPosts.class);
                            // Returns null data unchanged so the transaction can retry once the
                            // server value is known.
                            if (post == null) {
                                return Transaction.success(mutableData);
                            }
                            // replyCount can go down here, and the reply author's uid leaves
                            // answerPic, on whichever copy postRef names.
                            post.replyCount--;
                            post.answerPic.remove(replyUid);

                            // Set value and report transaction success
                            mutableData.setValue(post);
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b,
                                               DataSnapshot dataSnapshot) {
                            // Transaction completed
                            Log.d("ActivityReplies", "postTransaction:onComplete:" + databaseError);
                        }
                    });
                    Log.d("ActivityReplies", "postTransaction:onComplete:" + databaseError);
                }
            });
        }

        /**
         * Records one report from the current user on a reply copy. A user already in reply.mark
         * changes nothing, so each user counts at most once per copy.
         */
        private void onReportClicked(DatabaseReference replyRef,
                                     final String report,
                                     final Integer type) {
            replyRef.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    ModelReplies reply = mutableData.getValue(ModelReplies.class);
                    if (reply == null) {
                        return Transaction.success(mutableData);
                    }

                    if (!reply.mark.containsKey(FragmentFeed.getUid())) {
                        // User is marking the post
                        if (report.equals("useful"))
                            reply.notUseful = reply.notUseful + 1;
                        else if (report.equals("spam"))
                            reply.spam = reply.spam + 1;

                        // Remove the reply once a report count reaches the limit
                        if (reply.notUseful == limit || reply.spam == limit) {
                            mutableData.setValue(null);
                        } else {
                            reply.mark.put(FragmentFeed.getUid(), true);
                            // Set value and report transaction success
                            mutableData.setValue(reply);
                        }
                    }
                    // Returning success with unchanged data, as for an earlier reporter, writes
                    // the same value back.
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b,
                                       DataSnapshot dataSnapshot) {
                    // Transaction completed
                    if (type == 0) {

                    }
                    Log.d("ActivityReplies", "postTransaction:onComplete:" + databaseError);
                }
            });
        }

        /**
         * Toggles the current user's like on one reply copy and recomputes its rating. For type 1,
         * it also records the like under likes/<postKey> and changes the reply owner's profile
         * likeCount after the commit.
         */
        public static void onLikeClicked(DatabaseReference replyRef,
                                         final String replyOwnerUid,
                                         final String postKey,
                                         final int type) {
            final DatabaseReference userRef = FirebaseDatabase.getInstance().getReference()
                    .child("users").child(replyOwnerUid);
            // doTransaction may run more than once; only the last run's profile change is made,
            // in onComplete, once the transaction has committed.
            final ValueEventListener[] profileUpdate = new ValueEventListener[1];
            replyRef.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    // Cleared on every run so that a retried run taking the other branch does not
                    // leave an earlier run's listener behind.
                    profileUpdate[0] = null;
                    final ModelReplies reply = mutableData.getValue(ModelReplies.class);
                    if (reply == null)
                        return Transaction.success(mutableData);

                    if (reply.like.containsKey(FragmentFeed.getUid())) {
                        // Remove own like from the reply
                        reply.likeCount--;
                        reply.like.remove(FragmentFeed.getUid());
                        // rating = timeStamp + maxScore * (1 - e^(-likeCount / likeScale)).
                        // Example: maxScore 1000, likeScale 10 and 10 likes give 1000 * (1 -
                        // e^-1), about 632, so rating = timeStamp + 632. Fewer likes lower it,
                        // toward timeStamp at zero likes.
                        if ((ratingMaxScore != null) && (ratingLikeScale != null)) {
                            reply.rating = reply.timeStamp +
                                    (long) (ratingMaxScore
                                            * (1 - Math.exp(-reply.likeCount / (double) ratingLikeScale)));
                        }
                        profileUpdate[0] = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                ModelProfile modelUser = dataSnapshot.getValue(ModelProfile.class);
                                if (modelUser != null && modelUser.likeCount != null) {
                                    // The profile count is read once and then written as that
                                    // value minus one, outside any transaction.
                                    userRef.child("likeCount").setValue(modelUser.likeCount - 1);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        };
                    } else {
                        // Add own like to the reply
                        reply.likeCount++;
                        reply.like.put(FragmentFeed.getUid(), true);
                        // Only the replyToPost copy writes likes/<postKey>/<ownerUid>/<liker>.
                        // This happens inside doTransaction, so it may repeat on a retry and is
                        // written even before the commit is known.
                        if (type == 1) {
                            final DatabaseReference likesRef = FirebaseDatabase.getInstance().getReference()
                                    .child("likes").child(postKey);
                            likesRef
                                    .child(replyOwnerUid)
                                    .child(FragmentFeed.getUid())
                                    .setValue(true);

                            profileUpdate[0] = new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    ModelProfile modelUser = dataSnapshot.getValue(ModelProfile.class);
                                    if (modelUser != null && modelUser.likeCount != null) {
                                        userRef.child("likeCount").setValue(modelUser.likeCount + 1);
                                    }
                                    // A profile with no likeCount yet starts at 1 instead of being
                                    // incremented.
                                    if (modelUser != null && modelUser.likeCount == null) {
                                        userRef.child("likeCount").setValue(1);
                                    }
                                }
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            };
                        }
                        // Same rating formula as on unlike, using the raised likeCount; it is
                        // skipped while either Remote Config value is null.
                        if ((ratingMaxScore != null) && (ratingLikeScale != null)) {
                            reply.rating = reply.timeStamp +
                                    (long) (ratingMaxScore
                                            * (1 - Math.exp(-reply.likeCount / (double) ratingLikeScale)));
                        }
                        Log.e("rating", String.valueOf(reply.rating));
                    }

                    // Set value and report transaction success
                    mutableData.setValue(reply);
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b,
                                       DataSnapshot dataSnapshot) {
                    // Transaction completed. As with a like, only the replyToPost copy (type 1)
                    // changes the owner's profile likeCount on an unlike.
                    if (databaseError == null && b && type == 1 && profileUpdate[0] != null) {
                        userRef.addListenerForSingleValueEvent(profileUpdate[0]);
                    }
                    Log.d("ActivityReplies", "postTransaction:onComplete:" + databaseError);
                }
            });
        }
    }

}
