/*
 * Shows a scrolling list of user profiles read live from the Firestore "users" collection, with a
 * subclass choosing the query through getQuery. onCreateView restores the saved scroll position
 * and wires the three share buttons and a scroll listener that hides the parent's filter panel and
 * toggles its banner. onActivityCreated then builds the reversed layout manager, the query, an
 * empty-state listener and the adapter, which onStart and onStop start and stop; the fragment
 * lifecycle runs onActivityCreated before onStart, so the adapter exists by then. Tapping a row
 * records its position in mPosition, which onSaveInstanceState saves and onResume scrolls back to.
 */
package com.velrilix.ipsum;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.velrilix.ipsum.feed.ActivityProfileWithFeed;
import com.velrilix.ipsum.feed.AlumniViewHolder;

/**
 * Subclasses supply only getQuery; the view setup, adapter and lifecycle wiring all live here.
 */
public abstract class FragmentAlumniList extends Fragment {

    private RecyclerView mRecycler;
    private LinearLayoutManager mManager;
    /**
     * Null until onActivityCreated runs, which is why onStart and onStop check it first.
     */
    private FirestoreRecyclerAdapter<ModelProfile, AlumniViewHolder> mAdapter;
    private CollectionReference mDatabase;
    /**
     * Handle for the empty-state listener, kept so onDestroyView can remove it.
     */
    private ListenerRegistration quoteRegistration;
    /**
     * Adapter position to return to: set when a row is tapped, saved under KEY_SCROLL_POS and read
     * back in onCreateView.
     */
    int mPosition;
    /**
     * Only ever passed to getQuery as its key; this class never reassigns it.
     */
    String filterValue = "";
    /**
     * True after an upward scroll has shown the parent's banner, so the listener changes the
     * banner only when the direction flips, not on every scroll event.
     */
    boolean check_ScrollingUp = false;
    /**
     * Empty-state view, shown when the query yields no documents.
     */
    private LinearLayout quote;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_alumni_list, container, false);
        quote = rootView.findViewById(R.id.quote);
        // Default when no position was saved; a saved value, when present, replaces it on the next
        // line.
        mPosition = 10000000;
        if (savedInstanceState != null)
            mPosition = savedInstanceState.getInt("KEY_SCROLL_POS", mPosition);
        // Root collection handed to getQuery, which narrows it into the actual query.
        mDatabase = FirebaseFirestore.getInstance().collection("users");
        mRecycler = rootView.findViewById(R.id.alumni_list);
        final ImageView fbView = rootView.findViewById(R.id.fb);
        final ImageView instaView = rootView.findViewById(R.id.insta);
        final ImageView whatsappView = rootView.findViewById(R.id.whatsapp);
        // Looked up in the host activity, not the fragment layout, so the snackbars attach to the
        // activity's coordinator.
        final CoordinatorLayout coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);
        // Each share button targets one app by package through setPackage; if that app isn't
        // installed, startActivity throws ActivityNotFoundException and a snackbar reports it
        // instead of crashing.
        fbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, "Hey, download this app - Campusly. It is a great way of connecting to students and alumni for career development. See you on Campusly!");
                share.setType("text/plain");
                share.setPackage("com.facebook.katana");
                try {
                    startActivity(share);
                }catch(ActivityNotFoundException e){
                    Snackbar.make(coordinatorLayout,"Facebook has not been installed." , Snackbar.LENGTH_LONG).show();
                }
            }
        });

        instaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://" + getResources().getResourceName(R.drawable.shareimage).replace(":","/")));
                share.setPackage("com.instagram.android");

                try {
                    startActivity(share);
                }catch(ActivityNotFoundException e){
                    Snackbar.make(coordinatorLayout,"Instagram has not been installed." , Snackbar.LENGTH_LONG).show();
                }
            }
        });

        whatsappView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, "Hey, download this app - Campusly. It is a great way of connecting to students and alumni for career development. See you on Campusly! Here's the link http://campusly.example/app");
                share.setType("text/plain");
                share.setPackage("com.whatsapp");
                try {
                    startActivity(share);
                }catch(ActivityNotFoundException e){
                    Snackbar.make(coordinatorLayout,"Whatsapp has not been installed." , Snackbar.LENGTH_LONG).show();
                }
            }
        });

        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Any scroll closes the parent's filter panel; getParentFragment() and its view
                // must be non-null, so this fragment has to sit inside a parent fragment whose
                // layout holds filterll and banner.
                if (getParentFragment().getView().findViewById(R.id.filterll).getVisibility() == View.VISIBLE){
                    getParentFragment().getView().findViewById(R.id.filterll).setVisibility(View.GONE);
                }

                // A small upward scroll (dy below -3) shows the banner but hiding needs a larger
                // downward one (dy above 33); e.g. dy -5 shows it and sets the flag, dy 20 then
                // does nothing, dy 40 hides it and clears the flag.
                if (dy>33 && check_ScrollingUp){
                    View banner = getParentFragment().getView().findViewById(R.id.banner);
                    banner.setVisibility(View.GONE);
                    check_ScrollingUp = false;
                }

                if (dy<-3 && !check_ScrollingUp){
                    View banner = getParentFragment().getView().findViewById(R.id.banner);
                    banner.setVisibility(View.VISIBLE);
                    check_ScrollingUp = true;
                }

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("onRestoreInstanc", String.valueOf(mPosition));
        // The scroll runs 100 ms after resume rather than at once; mManager is already set because
        // onActivityCreated precedes onResume.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mManager.scrollToPosition(mPosition);
            }
        }, 100);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated fragment read the last tapped position back in onCreateView.
        outState.putInt("KEY_SCROLL_POS", mPosition);
        Log.e("onSaveInstanceState: ",String.valueOf(mPosition));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reverse layout puts the adapter's first item at the bottom and stack-from-end fills the
        // list from that end, so the query's order is shown bottom-up.
        mManager = new LinearLayoutManager(getActivity());
        mManager.setReverseLayout(true);
        mManager.setStackFromEnd(true);
        mRecycler.setLayoutManager(mManager);
        // The same Query object feeds both the empty-state listener and the adapter, so both see
        // the same documents.
        Query query = getQuery(mDatabase, filterValue);
        // A second listener on the same query drives the empty-state quote, until the view is
        // destroyed. The quote shows when the snapshot is null, as on an error, or when it holds
        // no documents.
        quoteRegistration = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                if (documentSnapshots == null || documentSnapshots.isEmpty()){
                    quote.setVisibility(View.VISIBLE);
                }else{
                    quote.setVisibility(View.GONE);
                }
            }
        });
        // ModelProfile.class makes the adapter map each document onto ModelProfile through its
        // empty constructor and public fields.
        FirestoreRecyclerOptions<ModelProfile> options = new FirestoreRecyclerOptions.Builder<ModelProfile>()
                .setQuery(query, ModelProfile.class)
                .build();
        mAdapter = new FirestoreRecyclerAdapter<ModelProfile, AlumniViewHolder>(options) {
            @Override
            public AlumniViewHolder onCreateViewHolder(ViewGroup group, int i) {
                View view = LayoutInflater.from(group.getContext())
                        .inflate(R.layout.alumni_profile_rv, group, false);
                return new AlumniViewHolder(view);
            }
            @Override
            protected void onBindViewHolder(final AlumniViewHolder viewHolder, final int position, final ModelProfile model){
                // The transition name is userName followed by the position, e.g. the name plus "4"
                // for row 4, so rows with the same name still get distinct names.
                ViewCompat.setTransitionName(viewHolder.profilePic, model.userName + position);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getUid returns the sentinel "login" when nobody is signed in; then the
                        // tap only shows a snackbar instead of opening the profile.
                        if (!getUid().equals("login")){
                        Intent profileIntent = new Intent(getActivity(), ActivityProfileWithFeed.class);
                        profileIntent.putExtra("uid", model.uid);
                        profileIntent.putExtra("name", model.userName);
                        profileIntent.putExtra("profilePic", model.dpUrl);
                        profileIntent.putExtra("transition", model.userName + position);
                        // Recorded before leaving, so onSaveInstanceState and onResume bring the
                        // list back to this row.
                        mPosition = position;
                            // The shared element's name is the same string sent as the
                            // "transition" extra, so the profile screen can match its picture to
                            // this one.
                            ActivityOptionsCompat options = ActivityOptionsCompat
                                    .makeSceneTransitionAnimation(getActivity(),
                                            viewHolder.profilePic,
                                            model.userName + position);
                            startActivity(profileIntent, options.toBundle());
                        }else {
                            Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), "Login to connect.", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
                // Click handler is set before binding, on every bind, so a recycled holder always
                // opens the profile of the row it now shows.
                viewHolder.bindToPost(model);
            }
        };
        mRecycler.setAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when onActivityCreated never ran for this view, so there is nothing to remove.
        if (quoteRegistration != null) {
            quoteRegistration.remove();
        }
    }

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
     * Builds the list's query from the users collection and the filter key; called once, from
     * onActivityCreated, and its result feeds both the adapter and the empty-state listener.
     */
    public abstract Query getQuery(CollectionReference databaseReference, String key);

    /**
     * Returns the signed-in user's uid, or the string "login" when there is no current user;
     * callers compare against that string to detect signed-out use.
     */
    public static String getUid() {
       if (FirebaseAuth.getInstance().getCurrentUser() != null){
       return FirebaseAuth.getInstance().getCurrentUser().getUid();
       }
       return "login";
    }

}
