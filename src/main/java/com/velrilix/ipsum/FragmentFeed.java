/*
 * Shows a live feed of posts from a Firebase Realtime Database query that each subclass supplies,
 * with a header banner for the signed-in user and actions on every post. onCreateView builds the
 * header, copies tuning values from Remote Config into static fields and wires the scroll
 * behaviour. onActivityCreated then binds the query to an empty-state listener and to a
 * FirebaseRecyclerAdapter, whose rows start follow, delete and report transactions. Those writes
 * go to two copies of a post, one under "posts" and one under "userPosts/<author uid>", each in
 * its own transaction. The last clicked row position is saved across recreation and scrolled back
 * to on resume.
 */
package com.velrilix.ipsum;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.velrilix.ipsum.feed.ActivityProfileWithFeed;
import com.velrilix.ipsum.feed.ActivityReplies;
import com.velrilix.ipsum.feed.PostViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Abstract because only getQuery differs between feeds; the lifecycle handling and row binding are
 * shared by every subclass.
 */
public abstract class FragmentFeed extends Fragment {

    private static final String TAG = "PostListFragment";
    /**
     * Set to 1 when the host activity is ActivityProfileWithFeed; the profile click handler then
     * shows a snackbar instead of opening another profile screen.
     */
    Integer profileOpenFlag = 0;
    /**
     * Records whether the share banner was last shown by an upward scroll; it flips on each show
     * or hide, so the banner changes once per change of direction rather than on every scroll
     * event.
     */
    boolean check_ScrollingUp = false;

    private DatabaseReference mDatabase;
    /**
     * Created in onActivityCreated and started or stopped in onStart and onStop.
     */
    private FirebaseRecyclerAdapter<ModelPosts, PostViewHolder> mAdapter;
    private RecyclerView mRecycler;
    private LinearLayoutManager mManager;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Kept together with postsListener so that onDestroyView detaches exactly the empty-state
     * listener that onActivityCreated attached.
     */
    private Query postsQuery;
    private ValueEventListener postsListener;
    /**
     * Adapter position to return to. It is set from the clicked row before opening replies or a
     * profile, saved in onSaveInstanceState, read back in onCreateView and scrolled to from
     * onResume.
     */
    int mPosition;
    View rootView;
    TextView nothing;
    /**
     * Static, so every feed instance shares them; onCreateView refreshes them and the static
     * onStarClicked and onReportClicked read them inside transactions. They are null until the
     * first onCreateView runs.
     */
    static Long followDecay, ratingWeight, limit;



    @Override
    public View onCreateView( final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
         rootView = inflater.inflate(R.layout.fragment_feed, container, false);
        // Default scroll target when there is no saved state; a saved "KEY_SCROLL_POS" value
        // replaces it.
        mPosition=10000000;
        if (savedInstanceState != null)
            mPosition = savedInstanceState.getInt("KEY_SCROLL_POS", mPosition);
        nothing=(TextView)rootView.findViewById(R.id.nothing);
        // Starts the self-repeating blink of the R.id.blink view, which stops on its own once this
        // view is destroyed.
        blink();

        //profile banner data
        RoundedImageView profilePic=(RoundedImageView)rootView.findViewById(R.id.img_Profile);
        TextView userName=(TextView)rootView.findViewById(R.id.user_name);
        try {
            // The avatar is only scaled down, to at most 512×512, then center-cropped. The account
            // drawable shows while loading and on error, and exceptions thrown while building the
            // request are ignored.
            Picasso.with(getActivity()).load(UserSessionManager.getUserDetailString("dp_url"))
                    .placeholder(R.drawable.account)
                    .error(R.drawable.account)
                    .resize(512, 512)
                    .onlyScaleDown()
                    .centerCrop()
                    .into(profilePic);
        }
        catch (Exception e){}
        // An empty stored full name is treated as signed out, both here and in the share banner
        // click handler.
        if(!UserSessionManager.getUserDetailString("full_name").equals("")) {
            userName.setText(UserSessionManager.getUserDetailString("full_name"));
        }
        else{
            userName.setText("Not logged in.");
        }


//        share banner
        final RelativeLayout shareBanner=(RelativeLayout)rootView.findViewById(R.id.shareBanner);
        mRecycler = (RecyclerView) rootView.findViewById(R.id.list);
        // Inside the profile screen the share banner is hidden, the list gets tight padding and
        // profileOpenFlag records that a profile is already open.
        if(getActivity() instanceof  ActivityProfileWithFeed){
            shareBanner.setVisibility(View.GONE);
            mRecycler.setPadding(2,4,2,4);
            profileOpenFlag=1;
        }

        // Tapping the banner expands the host activity's FAB menu for signed-in users; otherwise a
        // snackbar asks them to log in.
        shareBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!UserSessionManager.getUserDetailString("full_name").equals("")) {
                    ((FloatingActionsMenu) getActivity().findViewById(R.id.fab_menu)).expand();
                }
                else{
                    Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), "Login to share.", Snackbar.LENGTH_LONG)
                            .show();
                }
            }
        });

        // Root reference: getQuery builds the feed query from it, and the row listeners build the
        // userPosts and users paths from it.
        mDatabase = FirebaseDatabase.getInstance().getReference();

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        // The fetch, with a 3600-second cache expiry, runs asynchronously and activates its values
        // only on success. The getLong reads below run immediately, so they see the values already
        // active (the XML defaults or an earlier activated fetch). Freshly fetched values reach
        // the static fields on a later onCreateView.
        mFirebaseRemoteConfig.fetch(3600).addOnCompleteListener(getActivity(),  new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {

                            mFirebaseRemoteConfig.activateFetched();

                        }

                    }
                });
        followDecay=mFirebaseRemoteConfig.getLong("rating_recipe_Follow");
        ratingWeight=mFirebaseRemoteConfig.getLong("rating_recipe_N");
        limit=mFirebaseRemoteConfig.getLong("spam_limit");


        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Hides the banner on a downward scroll of more than 33 pixels, but only if the
                // last change showed it. Example from the initial false: dy=50 does nothing,
                // dy=-10 shows the banner and sets the flag, then dy=40 hides it and clears the
                // flag. Downward moves of 4 to 33 pixels never hide it.
                if (dy > 33 && check_ScrollingUp) {
                    shareBanner.setVisibility(View.GONE);
                    check_ScrollingUp = !check_ScrollingUp;
                }
                if (dy < -3 && !check_ScrollingUp) {
                    shareBanner.setVisibility(View.VISIBLE);
                    check_ScrollingUp = !check_ScrollingUp;
                }

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);}
        });
       return rootView;

    }

    /**
     * Each call starts a thread that sleeps 500 ms and then posts to a Handler created on the
     * calling thread. For the first call from onCreateView and for every repeat from the posted
     * runnable, that is the main thread. The posted runnable toggles R.id.blink between VISIBLE
     * and INVISIBLE and calls blink again, so one on/off cycle takes about a second.
     */
    private void blink() {
        final Handler handler = new Handler();
        final View view = rootView;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                // Only the sleep runs off the main thread; the visibility change and the next
                // blink call run on the Handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The chain ends once its view is destroyed or replaced.
                        if (getView() != view)
                            return;
                        TextView tv = (TextView) rootView.findViewById(R.id.blink);
                        if (tv.getVisibility() == View.VISIBLE) {
                            tv.setVisibility(View.INVISIBLE);
                        } else {
                            tv.setVisibility(View.VISIBLE);
                        }
                        blink();
                    }
                });
            }
        }).start();
    }

    /**
     * Supplies the feed query from the database root. The same query feeds both the empty-state
     * listener and the adapter.
     */
    public abstract Query getQuery(DatabaseReference databaseReference);

    @Override
    public void onResume() {
        super.onResume();
        Log.e("onRestoreInstanc", String.valueOf(mPosition));

        // Scrolls back to the saved position after a 100 ms delay; mManager exists by now because
        // onActivityCreated runs before onResume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mManager.scrollToPosition(mPosition);
            }
        }, 100);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set up Layout Manager, reverse layout
        mManager = new LinearLayoutManager(getActivity());
        // With reverse layout, adapter position 0 sits at the bottom, and stacking from the end
        // starts the list at the query's last item, so the highest-ordered posts appear first at
        // the top.
        mManager.setReverseLayout(true);
        mManager.setStackFromEnd(true);
        mRecycler.setLayoutManager(mManager);
        final Query query=getQuery(mDatabase);

        postsQuery = query;
        // An absent snapshot, meaning no posts match the query, shows the "nothing" text, and any
        // data hides it. The returned listener is kept so that onDestroyView can remove it.
        postsListener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Show the empty-feed text when there are no posts
                if(!dataSnapshot.exists())
                nothing.setVisibility(View.VISIBLE);
                else
                nothing.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Set up FirebaseRecyclerAdapter with the Query
        FirebaseRecyclerOptions<ModelPosts> options =
                new FirebaseRecyclerOptions.Builder<ModelPosts>()
                        .setQuery(query, ModelPosts.class)
                        .build();

        // Rows are inflated from post_rv and bound by position; the adapter receives data only
        // between startListening in onStart and stopListening in onStop.
        mAdapter = new FirebaseRecyclerAdapter<ModelPosts, PostViewHolder>(options) {
            @Override
            public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                return new PostViewHolder(inflater.inflate(R.layout.post_rv, parent, false));
            }

            @Override
            protected void onBindViewHolder(final PostViewHolder viewHolder,
                                            final int position, final ModelPosts model) {
                // getRef returns the database node behind this row. Its key identifies the post in
                // both "posts" and "userPosts" and is passed to ActivityReplies.
                final DatabaseReference postRef = getRef(position);

                final String postKey=postRef.getKey();
                // Tapping the row opens the replies screen for this post key and records the
                // position, so the feed scrolls back to it on return.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent( getActivity(), ActivityReplies.class);
                        intent.putExtra("post_key", postKey);
                        mPosition=position;
                        startActivity(intent);
                    }
                });

                // Checks the follow toggle when the current uid, or "login" when signed out, is a
                // key in the post's follow map.
                if (model.follow.containsKey(getUid())) {
                    viewHolder.followButton.setChecked(true);
                } else {
                    viewHolder.followButton.setChecked(false);
                }

                // set correct button visibility and text
                if(model.uid!=null && (model.uid.equals(getUid()) || mFirebaseRemoteConfig.getString("did").equals(getUid()))) {

                    // Author's own post, or the remote-config "did" string equals the current uid:
                    // only the delete button shows, and the three report buttons are hidden.
                    viewHolder.button.setVisibility(View.VISIBLE);
                    viewHolder.button.setText(R.string.delete_post);
                    viewHolder.button0.setVisibility(View.GONE);
                    viewHolder.button1.setVisibility(View.GONE);
                    viewHolder.button2.setVisibility(View.GONE);
                }
                else if(model.mark.containsKey(getUid())){
                    // The current uid already appears in the post's mark map, so the three report
                    // buttons show disabled and tinted with the primary colour through a multiply
                    // filter. onReportClicked would not count a second report from this uid
                    // anyway.
                    viewHolder.button.setVisibility(View.GONE);
                    viewHolder.button0.setEnabled(false);
                    viewHolder.button0.setVisibility(View.VISIBLE);
                    viewHolder.button0.setText(R.string.wrong_tag);
                    viewHolder.button0.getBackground().setColorFilter(ContextCompat.getColor(viewHolder.button0.getContext(),R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                    viewHolder.button1.getBackground().setColorFilter(ContextCompat.getColor(viewHolder.button1.getContext(),R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                    viewHolder.button1.setEnabled(false);
                    viewHolder.button1.setVisibility(View.VISIBLE);
                    viewHolder.button1.setText(R.string.notuse);
                    viewHolder.button2.getBackground().setColorFilter(ContextCompat.getColor(viewHolder.button2.getContext(),R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                    viewHolder.button2.setEnabled(false);
                    viewHolder.button2.setVisibility(View.VISIBLE);
                    viewHolder.button2.setText(R.string.spam_block);
                }
                else {
                    // Neither the author nor an earlier reporter: the three report buttons show.
                    viewHolder.button.setVisibility(View.GONE);
                    viewHolder.button0.setVisibility(View.VISIBLE);
                    viewHolder.button0.setText(R.string.wrong_tag);
                    viewHolder.button1.setVisibility(View.VISIBLE);
                    viewHolder.button1.setText(R.string.notuse);
                    viewHolder.button2.setVisibility(View.VISIBLE);
                    viewHolder.button2.setText(R.string.spam_block);
                }

                // A post with no replies shows the ansThis prompt instead of the ansPic view.
                if(model.replyCount==0){
                    viewHolder.ansPic.setVisibility(View.GONE);
                    viewHolder.ansThis.setVisibility(View.VISIBLE);
                }
                else{
                    viewHolder.ansThis.setVisibility(View.GONE);
                    viewHolder.ansPic.setVisibility(View.VISIBLE);
                }

                // optionClicked lives on the bound model, so rebinding restores whether the option
                // frame was left open; the open and close listeners below set it.
                if(model.optionClicked)
                {
                    viewHolder.optionFrame.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.optionFrame.setVisibility(View.INVISIBLE);
                }
                // Listeners passed, in order: follow toggle, share, open options, close options,
                // delete, the three reports (wrong tag, not useful, spam) and profile.
                viewHolder.bindToPost(model, new View.OnClickListener() {
                    @Override
                    public void onClick(View starView) {
                        // Need to write to both places the post is stored
                        DatabaseReference globalPostRef =FirebaseDatabase.getInstance().getReference().child("posts").child(postRef.getKey());
                        DatabaseReference uidPostRef = mDatabase.child("userPosts").child(model.uid).child(postRef.getKey());
                        DatabaseReference globalUserRef= mDatabase.child("users").child(model.uid);

                        // Run two transactions
                        // 1 also updates the author's follow count

                        if(!getUid().equals("login")) {
                            // Signed-out users get a prompt instead, because getUid returns
                            // "login" for them. The two transactions are not chained, so the
                            // global copy and the author's copy are updated independently and may
                            // commit in either order.
                            onStarClicked(globalPostRef, globalUserRef, 0);
                            onStarClicked(uidPostRef, globalUserRef, 1);
                        }
                        else{
                            Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), "Please login.", Snackbar.LENGTH_LONG)
                                    .show();
                        }
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The card is exported only when Utility.checkPermission returns true.
                        if(Utility.checkPermission(getActivity())) {

                            onShareClick(viewHolder.card);
                        }

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        model.optionClicked=true;
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            int cx = viewHolder.optionFrame.getWidth();
                            int cy = 0;
                            // Reveals from the frame's top-right corner with a radius of twice the
                            // larger side, which reaches past the far corner. Example: a 300×200
                            // frame gives a radius of 600, beyond the 361-pixel diagonal to the
                            // bottom-left corner.
                            float finalRadius = (float) Math.max(viewHolder.optionFrame.getWidth(), viewHolder.optionFrame.getHeight()) * 2.0f;
                            Animator anim = ViewAnimationUtils.createCircularReveal(viewHolder.optionFrame, cx, cy, 0, finalRadius);
                            viewHolder.optionFrame.setVisibility(View.VISIBLE);
                            anim.start();
                        } else {
                            viewHolder.optionFrame.setVisibility(View.VISIBLE);
                        }
                    }
                }, //onoptionclicklistener

                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                model.optionClicked=false;
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    int cx = viewHolder.optionFrame.getWidth();
                                    int cy = 0;
                                    float finalRadius = (float) Math.max(viewHolder.optionFrame.getWidth(), viewHolder.optionFrame.getHeight()) * 2.0f;
                                    // Shrinks the same circle to zero. The frame becomes INVISIBLE
                                    // only when the animation ends, so it stays drawn while it
                                    // collapses.
                                    Animator anim = ViewAnimationUtils.createCircularReveal(viewHolder.optionFrame, cx, cy, finalRadius, 0);
                                    anim.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            viewHolder.optionFrame.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                    anim.start();
                                } else {
                                    viewHolder.optionFrame.setVisibility(View.INVISIBLE);
                                }

                            }
                        }, //onoptioncancelclicklistener

                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DatabaseReference globalPostRef =FirebaseDatabase.getInstance().getReference().child("posts").child(postRef.getKey());
                                DatabaseReference uidPostRef = mDatabase.child("userPosts").child(model.uid).child(postRef.getKey());
                                // Deletes both copies. Only the userPosts call (1) can show the
                                // success snackbar, so a single delete shows it at most once.
                                onDeleteClicked(globalPostRef, 0);
                                onDeleteClicked(uidPostRef, 1);
                            }
                        },

                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DatabaseReference globalPostRef =FirebaseDatabase.getInstance().getReference().child("posts").child(postRef.getKey());
                                DatabaseReference uidPostRef = mDatabase.child("userPosts").child(model.uid).child(postRef.getKey());
                                // Each report button sends its own tag, "Wtag", "useful" or
                                // "spam", to both copies; signed-out users get a login prompt
                                // instead.
                                if(!getUid().equals("login")) {
                                    onReportClicked(globalPostRef, "Wtag", 0);
                                    onReportClicked(uidPostRef, "Wtag", 1);
                                }
                                else{
                                    Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), "Please login.", Snackbar.LENGTH_LONG)
                                            .show();
                                }
                            }
                        },

                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DatabaseReference globalPostRef =FirebaseDatabase.getInstance().getReference().child("posts").child(postRef.getKey());
                                DatabaseReference uidPostRef = mDatabase.child("userPosts").child(model.uid).child(postRef.getKey());
                                if(!getUid().equals("login")) {
                                    onReportClicked(globalPostRef, "useful", 0);
                                    onReportClicked(uidPostRef, "useful", 1);
                                }
                                else{
                                    Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), "Please login.", Snackbar.LENGTH_LONG)
                                            .show();
                                }
                            }
                        },

                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DatabaseReference globalPostRef =FirebaseDatabase.getInstance().getReference().child("posts").child(postRef.getKey());
                                DatabaseReference uidPostRef = mDatabase.child("userPosts").child(model.uid).child(postRef.getKey());
                                if(!getUid().equals("login")) {
                                    onReportClicked(globalPostRef, "spam", 0);
                                    onReportClicked(uidPostRef, "spam", 1);
                                }
                                else{
                                    Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), "Please login.", Snackbar.LENGTH_LONG)
                                            .show();
                                }

                            }
                        }, //onReportClickedListener

                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the author's profile with a shared-element transition on
                                // the avatar. The transition is named from the author name plus
                                // the row position, so rows by the same author get distinct names;
                                // inside a profile screen a snackbar shows instead.
                                if (profileOpenFlag == 0) {
                                    Intent intent = new Intent(getActivity(), ActivityProfileWithFeed.class);
                                    intent.putExtra("uid", model.uid);
                                    intent.putExtra("name", model.name);
                                    intent.putExtra("profilePic", model.profilePic);
                                    intent.putExtra("transition", model.name + position);
                                    mPosition = position;
                                    ActivityOptionsCompat options = ActivityOptionsCompat.
                                            makeSceneTransitionAnimation(getActivity(), viewHolder.profilePic, model.name + position);
                                    startActivity(intent, options.toBundle());
                                }
                                else{
                                    Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), "Profile already open.", Snackbar.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                ); //onprofileclicklistener
            }
        }; //on bindviewholder
        mRecycler.setAdapter(mAdapter);

    }

    /**
     * Saves mPosition under the key that onCreateView reads back.
     */
    @Override
     public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_SCROLL_POS", mPosition);
        Log.e("onSaveInstanceState: ", String.valueOf(mPosition));
}
    /**
     * Toggles the current user's follow on one copy of a post and recomputes its rating; it is
     * called once per copy. Only the call with updateUser 1 goes on to adjust the author's follow
     * count under users, so one click changes that count once.
     */
    public static void onStarClicked(DatabaseReference postRef, final DatabaseReference userRef, final Integer updateUser) {
        postRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Firebase may run doTransaction more than once, including first against an empty
                // local cache, so the handler depends only on mutableData. A missing post is
                // returned unchanged.
                ModelPosts p = mutableData.getValue(ModelPosts.class);
                if (p == null) {
                    return Transaction.success(mutableData);
                }

                if (p.follow.containsKey(getUid())) {
                    // Unfollow the post and remove self from followers
                    p.followCount =p.followCount- 1;
                    p.follow.remove(getUid());
                    // Compute post rating
                    if(ratingWeight!=null && followDecay!=null)
                    {
                        // rating = timeStamp + ratingWeight × (1 − e^(−followCount/followDecay)),
                        // a bonus that grows with follows but stays below ratingWeight. Example
                        // with ratingWeight 1000 and followDecay 10: 10 follows add 632, and 20
                        // add 864. The rating keeps its old value when either config value is
                        // null.
                        p.rating = p.timeStamp + (long) (ratingWeight * (1 - Math.exp((double) -p.followCount/followDecay)));
                    }
                } else {
                    // Follow the post and add self to followers
                    p.followCount =p.followCount+ 1;
                    p.follow.put(getUid(), true);
                    // Compute post rating
                    if(ratingWeight!=null && followDecay!=null)
                    {
                        p.rating = p.timeStamp + (long) (ratingWeight * (1 - Math.exp((double) -p.followCount/followDecay)));
                    }
                }

                // Set value and report transaction success
                mutableData.setValue(p);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {
                // Transaction completed
                Log.d(TAG, "postTransaction:onComplete:" + databaseError);
                //update user follow count once, from the committed post, in a transaction of its own
                final ModelPosts p = databaseError == null && b ? dataSnapshot.getValue(ModelPosts.class) : null;
                // The author update runs only after an error-free committed write and reads the
                // committed post. If the post now holds the current uid, the author's followCount
                // rises by one (a null count becomes 1); otherwise it falls by one when a count
                // exists. A missing profile is left unchanged.
                if(updateUser==1 && p != null) {
                    userRef.runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            ModelProfile model = mutableData.getValue(ModelProfile.class);
                            if (model != null && p.follow.containsKey(getUid())) {
                                // Increase the author's follow count
                                model.followCount = model.followCount == null ? 1 : model.followCount + 1;
                                mutableData.setValue(model);
                            }
                            else if (model != null && model.followCount != null) {
                                // Decrease the author's follow count
                                model.followCount = model.followCount - 1;
                                mutableData.setValue(model);
                            }
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a shareable image of the card, saves it as a JPEG and opens a share chooser. Any
     * Throwable along the way is printed and reported with a snackbar.
     */
    public void onShareClick(View view) {
        view.setDrawingCacheEnabled(true);
        // Copies the drawing cache, so the card's cache can be disabled afterwards and this copy
        // recycled on its own.
        Bitmap  bitmap = Bitmap.createBitmap(view.getDrawingCache());
        int border = 150;
        // Adds 150 pixels above and below. The stroke is 150 wide and centred on a rectangle inset
        // by 75, so it fills the outer 150 pixels. Example: a 1000×600 card gives a 1000×900
        // canvas, rect (75,75,925,825) and bands at y 0–150 and 750–900. The card, drawn at y
        // 150–750, covers the side bands between them.
        Bitmap borderimage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + 2*border, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(borderimage);
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(view.getContext(),R.color.colorSecondary)); // border color
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        paint.setAntiAlias(true);
        Rect rect = new Rect(border/2, border/2, canvas.getWidth()-  border/2, canvas.getHeight()-  border/2 );
        canvas.drawRect(rect, paint);
        canvas.drawBitmap(bitmap, 0, border, null);
        // The source copy is no longer needed once it has been drawn into borderimage.
        bitmap.recycle();
         Bitmap bmp1= BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.sharebanner);
        Bitmap bmp2= BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.ps);
        Bitmap newBitmap = Bitmap.createBitmap(borderimage.getWidth(), borderimage.getHeight(), borderimage.getConfig());
        Canvas c = new Canvas(newBitmap);
        c.drawBitmap(borderimage, new Matrix(), null);
        // The sharebanner drawable goes at the top-left corner and ps at the bottom-right, both
        // over the bordered card.
        c.drawBitmap(bmp1, 0, 0, null);
        c.drawBitmap(bmp2, newBitmap.getWidth()-bmp2.getWidth(), newBitmap.getHeight()-bmp2.getHeight(), null);
        view.setDrawingCacheEnabled(false);

        try {
                // The file is named by the current time in milliseconds, in the external storage
                // root; quality 100 keeps JPEG loss lowest.
                String path = Environment.getExternalStorageDirectory().toString() + "/" + System.currentTimeMillis() + ".jpg";
                File myImage = new File(path);
                try (FileOutputStream out = new FileOutputStream(myImage)) {
                newBitmap.compress(Bitmap.CompressFormat.JPEG,100, out);
                out.flush();
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, "Download Ipsum app for more stuffs like this. https://play.google.com/store/apps/details?id=com.velrilix.ipsum");
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(myImage));
                // The chooser gets the text, the image MIME type and a file Uri for the saved
                // image.
                startActivity(Intent.createChooser(intent, getString(R.string.share_using)));

        } catch (Throwable e) {
            e.printStackTrace();
            Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), "Could not share the image.", Snackbar.LENGTH_LONG)
                    .show();
        }


    }

    /**
     * Removes one copy of a post by writing null. The snackbar shows only for the updateUser 1
     * call, and only when the write committed without error while the fragment is still added.
     */
    private void onDeleteClicked( DatabaseReference postRef, final Integer updateUser) {

        postRef.runTransaction(new Transaction.Handler() {


            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
               mutableData.setValue(null);
                // Report transaction success
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {
                // Transaction completed: success is shown only when it was written
                if(updateUser==1 && databaseError == null && b && isAdded())
                    Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), R.string.delete_success, Snackbar.LENGTH_LONG)
                            .show();
                Log.d(TAG, "postTransaction:onComplete:" + databaseError);
            }
        });
    }

    /**
     * Records at most one report per user on one copy of a post. If the current uid is already in
     * mark, the post is left unchanged, so repeat reports do nothing.
     */
    private void onReportClicked( DatabaseReference postRef,final String reportString, final Integer updateUser) {

        postRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                ModelPosts p = mutableData.getValue(ModelPosts.class);
                if (p == null) {
                    return Transaction.success(mutableData);
                }

                // Raises the counter matching reportString by one; an unknown string raises none
                // but still adds the mark.
                if (!p.mark.containsKey(getUid())) {
                    // Report  and add self to marks
                    if(reportString.equals("Wtag")){
                    p.wrongTag =p.wrongTag+ 1;
                    }
                    else if(reportString.equals("useful")){
                        p.notUseful =p.notUseful+ 1;
                    }
                    else if(reportString.equals("spam")){
                        p.spam =p.spam+ 1;
                    }
                       // When any of the three counters equals the spam limit, the whole node is
                       // deleted instead of saving the mark. Example with limit 3: a post at spam
                       // 2 that is reported as spam reaches 3 and is removed. Each copy counts and
                       // deletes on its own.
                       if(p.wrongTag==limit||p.notUseful==limit||p.spam==limit){
                        mutableData.setValue(null);
                        }
                       else {
                           p.mark.put(getUid(), true);
                           mutableData.setValue(p);
                       }
                }
                // Set value and report transaction success
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {
                // Transaction completed: success is shown only when it was written
                if(updateUser==1 && databaseError == null && b && isAdded())
                    Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), R.string.report_success, Snackbar.LENGTH_LONG)
                            .show();
                Log.d(TAG, "postTransaction:onComplete:" + databaseError);
            }
        });
    }

    /**
     * Detaches the empty-state listener so it no longer updates the destroyed view's "nothing"
     * text.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (postsListener != null) {
            postsQuery.removeEventListener(postsListener);
        }
    }

    /**
     * startListening and stopListening confine the adapter's database listening to the span
     * between onStart and onStop; the null checks skip this when no adapter has been built.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mAdapter != null) {
            mAdapter.startListening();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
    }

    /**
     * Returns the signed-in user's uid, or the literal "login" when nobody is signed in. Click
     * handlers compare against "login" to prompt sign-in, while the follow and mark checks use
     * whatever this returns as the map key.
     */
    public static String getUid() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            return FirebaseAuth.getInstance().getCurrentUser().getUid();
        }
        else
            return "login";
    }
}
