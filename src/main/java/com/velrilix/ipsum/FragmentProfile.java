/*
 * Shows the signed-in user's academic profile as an editable form and keeps it in step with
 * Firebase, or shows a Google sign-in prompt when nobody is signed in. A Google sign-in result is
 * exchanged for a Firebase credential, and the auth-state listener registered in onStart then
 * copies the account into the database and the session store, loads the stored profile into the
 * fields and swaps the two layouts. Four live database listeners fill the suggestion lists for the
 * university, country, department and graduation-year fields until the view is destroyed. Turning
 * the edit switch on unlocks the form and leaves the messaging topics built from the current
 * values. Turning it off locks the form, joins the topics for the new values and writes the whole
 * profile to both the Realtime Database and Firestore.
 */
package com.velrilix.ipsum;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velrilix.ipsum.feed.ActivityProfileWithFeed;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class-level suppression covers the empty catch and onCancelled bodies used throughout, and
 * the VisibleForTests calls such as the Google sign-in API.
 */
@SuppressWarnings({"VisibleForTests", "StatementWithEmptyBody"})
public class FragmentProfile extends Fragment implements
        GoogleApiClient.OnConnectionFailedListener {

    // Static, so the button is shared by every instance and survives the view; it is reassigned on
    // each onCreateView.
    public static Button mGoogleLoginButton;
    // Static and written by the auth-state listener; the save branch of the edit switch reads it
    // and assumes a listener call with a signed-in user has already set it.
    protected static FirebaseUser user;
    AutoCompleteTextView almaMaterUniversity;
    AutoCompleteTextView internUniversity;
    AutoCompleteTextView currentUniversity;
    AutoCompleteTextView country;
    AutoCompleteTextView department;
    AutoCompleteTextView supervisor;
    AutoCompleteTextView almaGradYear;
    // Rebuilt on each universities snapshot and shared by the current, alma mater and intern
    // university fields, so an item position picked in any of them indexes this one adapter.
    CustomAutoCompleteAdapter autoComplete;
    CoordinatorLayout coordinatorLayout;
    UserSessionManager session;
    TextView editText;
    // Firebase instance variables
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private DatabaseReference mDatabaseRef;
    private ProgressDialog mAuthProgressDialog;
    private RelativeLayout signed;
    private LinearLayout notsigned;
    String[] universities;
    private FirebaseFirestore db;
    TextView profileViewCountTV;
    // The three counters start at 0 and change only when the loaded profile has a non-null value;
    // they are passed back unchanged on save, so saving keeps the stored counts.
    Integer profileViews = 0;
    Integer likeCount = 0;
    Integer followCount = 0;
    // Replaced only by a non-null, non-empty stored value, so an empty stored value saves back as
    // "".
    String representative = "";
    // The suggestion lists' listeners, removed when the view is destroyed.
    ValueEventListener universitiesListener, countriesListener, departmentsListener, yearsListener;

    // Topic names take only letters, digits and -_.~%: any other character, such as a space,
    // becomes "_".
    static String topicName(String name) {
        // For example "Alma_St. Ann's" becomes "Alma_St._Ann_s", and "cU_" joined to an empty
        // field stays "cU_".
        return name.replaceAll("[^a-zA-Z0-9_.~%-]", "_");
    }

    // Walks the whole subtree depth first and changes only the children, not the container passed
    // in; callers re-enable chosen controls afterwards because this reaches every descendant.
    private static void setViewAndChildrenEnabled(ViewGroup container, boolean enabled) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setViewAndChildrenEnabled((ViewGroup) child, enabled);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Builds the view, wires every control and creates the auth listener, which is only attached
    // later in onStart; the suggestion listeners start right away and are removed in
    // onDestroyView.
    @SuppressWarnings("VisibleForTests")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // The helper is also used through static calls below, so it is built before any of them
        // runs.
        session = new UserSessionManager(getActivity());

        mGoogleLoginButton = (Button) view.findViewById(R.id.google_button);
        // The rounded background is applied only from Lollipop up; older versions keep the
        // layout's own background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mGoogleLoginButton.setBackgroundResource(R.drawable.round_corner);
        }
        mGoogleLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call signIn() so the user can authenticate with Google
                signIn();
            }
        });

        // The two containers are swapped by setAuthenticatedUI: notsigned holds the Google button,
        // signed holds the profile form.
        notsigned = (LinearLayout) view.findViewById(R.id.notloggedin);
        signed = (RelativeLayout) view.findViewById(R.id.loggedin);
        currentUniversity = (AutoCompleteTextView) view.findViewById(R.id.un1);
        country = (AutoCompleteTextView) view.findViewById(R.id.country);
        department = (AutoCompleteTextView) view.findViewById(R.id.un2);
        almaMaterUniversity = (AutoCompleteTextView) view.findViewById(R.id.un3);
        internUniversity = (AutoCompleteTextView) view.findViewById(R.id.un4);
        almaGradYear = (AutoCompleteTextView) view.findViewById(R.id.year);
        supervisor = (AutoCompleteTextView) view.findViewById(R.id.supervisor);

        // Not cancelable, so the user cannot dismiss it; it is dismissed by the auth listener, by
        // setAuthenticatedUI or by a failed credential sign-in.
        mAuthProgressDialog = new ProgressDialog(getActivity());
        mAuthProgressDialog.setTitle(getString(R.string.please_wait));
        mAuthProgressDialog.setMessage(getString(R.string.authenticating));
        mAuthProgressDialog.setCancelable(false);

        // Looked up in the host activity, not in this view, because addUniversity anchors its
        // Snackbar there.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);

        final TextView userName = (TextView) view.findViewById(R.id.txt_name);
        editText = (TextView) view.findViewById(R.id.editText);
        profileViewCountTV = (TextView) view.findViewById(R.id.viewCount);

        final RoundedImageView profilePic = (RoundedImageView) view.findViewById(R.id.img_Profile);

        mDatabaseRef = FirebaseDatabase.getInstance().getReference();
        db = FirebaseFirestore.getInstance();
        // Assign fields
        mAuth = FirebaseAuth.getInstance();
        // Listen for sign-in state changes
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            // Runs when the listener is attached in onStart and again on each sign-in or sign-out;
            // a null user only switches the layout.
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth auth) {
                user = auth.getCurrentUser();
                if (user != null) {
                    mAuthProgressDialog.show();
                    // Email and display name are written as separate children so the rest of the
                    // user node is not replaced on every sign-in.
                    mDatabaseRef.child("users").child(user.getUid()).child("email").setValue(user.getEmail());
                    mDatabaseRef.child("users").child(user.getUid()).child("userName").setValue(user.getDisplayName());

                    // Records the login in the session store before the profile fields are copied
                    // there below.
                    UserSessionManager.createUserLoginSession("uid", user.getUid());

                    UserSessionManager.saveUserData("uid", user.getUid());
                    UserSessionManager.saveUserData("full_name", user.getDisplayName());

                    if (user.getPhotoUrl() != null) {
                        // The session copy has "s96-c/photo.jpg" swapped for "s512-c/photo.jpg",
                        // matching the 512 by 512 resize below, while the database gets the URL
                        // unchanged; with no photo neither is written.
                        UserSessionManager.saveUserData("dp_url", user.getPhotoUrl().toString().replace("s96-c/photo.jpg", "s512-c/photo.jpg"));
                        mDatabaseRef.child("users").child(user.getUid()).child("dpUrl").setValue(user.getPhotoUrl().toString());
                    }

                    // Reloads the picture from the URL just saved, falling back to the person icon
                    // while loading or on error; onlyScaleDown keeps smaller images from being
                    // enlarged.
                    Picasso.with(getActivity())
                            .load(UserSessionManager.getUserDetailString("dp_url"))
                            .placeholder(R.drawable.ic_person)
                            .error(R.drawable.ic_person)
                            .resize(512, 512)
                            .onlyScaleDown()
                            .centerCrop()
                            .into(profilePic);
                    userName.setText(UserSessionManager.getUserDetailString("full_name"));
                    UserSessionManager.saveUserData("email", user.getEmail());

                    // A one-time read of the whole user node, used to fill the form and the
                    // counters carried through a later save.
                    mDatabaseRef.child("users").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Each setText fires that field's text watcher, which marks it with an
                            // error and clears its picked value, so each error is cleared again
                            // after the text is set.
                            ModelProfile profile = dataSnapshot.getValue(ModelProfile.class);

                            country.setText(profile.country);
                            country.setError(null);
                            currentUniversity.setText(profile.cUid);
                            currentUniversity.setError(null);
                            department.setText(profile.department);
                            almaGradYear.setText(profile.almaGradYear);
                            almaMaterUniversity.setText(profile.aMid);
                            internUniversity.setText(profile.iUid);
                            department.setError(null);
                            almaGradYear.setError(null);
                            almaMaterUniversity.setError(null);
                            internUniversity.setError(null);
                            supervisor.setText(profile.supervisor);
                            supervisor.setError(null);
                            // A missing count keeps the previous value, 0 on a fresh view, so the
                            // label reads "Profile views: 0" until a count is stored.
                            if(profile.profileViewCount!=null)
                            profileViews = profile.profileViewCount;
                            profileViewCountTV.setText("Profile views: "+profileViews);
                            if(profile.followCount!=null)
                                followCount = profile.followCount;
                            if(profile.likeCount!=null)
                                likeCount = profile.likeCount;
                            if(profile.representative!=null&&!"".equals(profile.representative))
                                representative = profile.representative;


                            // Mirrors the loaded values into the session store, which the reminder
                            // card check at the end of onCreateView reads on later views.
                            UserSessionManager.saveUserData("current_university", profile.cUid);
                            UserSessionManager.saveUserData("country", profile.country);
                            UserSessionManager.saveUserData("current_department", profile.department);
                            UserSessionManager.saveUserData("alma_mater", profile.aMid);
                            UserSessionManager.saveUserData("intern", profile.iUid);
                            UserSessionManager.saveUserData("intern", profile.almaGradYear);
                            UserSessionManager.saveUserData("supervisor", profile.supervisor);

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });


                    // The read above completes asynchronously, so the dialog closes and the layout
                    // switches before the fields are filled.
                    mAuthProgressDialog.dismiss();
                    setAuthenticatedUI(user);
                    // isFirstTime returns true only on the call that sets the flag, so the host
                    // activity is restarted at most once for that flag; the current activity is
                    // finished before the new one is started without animation.
                    if(isFirstTime()){
                        Intent i = new Intent(getActivity(), ActivityMain.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        getActivity().finish();
                        startActivity(i);
                    }

                } else {
                    setAuthenticatedUI(user);
                }
            }

        };

        final RelativeLayout banner = (RelativeLayout) view.findViewById(R.id.banner);
        final NestedScrollView nsv = (NestedScrollView) view.findViewById(R.id.nsv);
        // The two thresholds leave a band between them: past 53 the banner hides, below 23 it
        // shows, and between 23 and 53 it keeps its last state, so small scrolls around one edge
        // do not make it flicker.
        nsv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = nsv.getScrollY();
                if (scrollY > 53) {
                    banner.setVisibility(View.GONE);
                }
                if (scrollY < 23) {
                    banner.setVisibility(View.VISIBLE);
                }
            }
        });

        // Fills picture and name from the session store right away, so stored values show before
        // the auth listener runs.
        Picasso.with(getActivity())
                .load(UserSessionManager.getUserDetailString("dp_url"))
                .placeholder(R.drawable.ic_person)
                .error(R.drawable.ic_person)
                .resize(512, 512)
                .onlyScaleDown()
                .centerCrop()
                .into(profilePic);
        userName.setText(UserSessionManager.getUserDetailString("full_name"));

        final Button myPost = (Button) view.findViewById(R.id.my_post);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myPost.setBackgroundResource(R.drawable.round_corner);
        }
        // Opens the user's own feed, passing the session's uid, name and picture URL; the shared
        // element name "profile" ties the picture view to the next screen for the transition.
        myPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityProfileWithFeed.class);
                intent.putExtra("uid", UserSessionManager.getUserDetailString("uid"));
                intent.putExtra("name", UserSessionManager.getUserDetailString("full_name"));
                intent.putExtra("profilePic", UserSessionManager.getUserDetailString("dp_url"));
                intent.putExtra("transition", "profile");
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(getActivity(), profilePic, "profile");
                startActivity(intent, options.toBundle());

            }
        });


        // The profile card starts read-only; the edit switch toggles it between editable and
        // locked.
        CardView card = (CardView) view.findViewById(R.id.card_view_pie);
        final SwitchCompat edit = (SwitchCompat) view.findViewById(R.id.edit);
        final CardView please = (CardView) view.findViewById(R.id.please);
        final ImageView pleaseButton = (ImageView) view.findViewById(R.id.pleaseOkButton);
        // The label under the switch acts as a second handle for it, so tapping the text flips the
        // switch.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.toggle();
            }
        });

        // Disabling the card's whole tree also reaches any of these controls that sit inside it,
        // so they are re-enabled one by one to keep the switch, label, login, reminder and feed
        // buttons usable.
        setViewAndChildrenEnabled(card, false);
        edit.setEnabled(true);
        editText.setEnabled(true);
        mGoogleLoginButton.setEnabled(true);
        pleaseButton.setEnabled(true);
        myPost.setEnabled(true);

        // The returned listener is kept so onDestroyView can remove this same object; each
        // snapshot rebuilds the name list from scratch.
        universitiesListener = mDatabaseRef.child("universities").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first so a repeated snapshot replaces the list instead of appending
                // duplicates.
                list_uni.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    String name = postSnapshot.child("name").getValue(String.class);
                    Log.e("country1", name);
                    list_uni.add(name);
                    Log.e("country2", name);
                }
                // The sized array is only a type hint; toArray fills it because its length equals
                // the list size.
                universities = new String[list_uni.size()];
                universities = list_uni.toArray(universities);

                // The adapter is created with "Other" as its fourth argument, and its footer
                // listener opens addUniversity; the error markers on all three university fields
                // are cleared when it is used.
                autoComplete = new CustomAutoCompleteAdapter(getActivity(), android.R.layout.simple_list_item_1, universities, "Other");

                autoComplete.setOnFooterClickListener(new CustomAutoCompleteAdapter.OnFooterClickListener() {
                    @Override
                    public void onFooterClicked() {
                        addUniversity();
                        currentUniversity.setError(null);
                        almaMaterUniversity.setError(null);
                        internUniversity.setError(null);
                    }
                });


                // One adapter serves three fields, so a new snapshot swaps the suggestions in all
                // of them at once.
                currentUniversity.setAdapter(autoComplete);
                almaMaterUniversity.setAdapter(autoComplete);
                internUniversity.setAdapter(autoComplete);


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        currentUniversity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getItem is read from the shared university adapter, so the position must come
                // from the list that adapter is currently showing.
                try {
                    // When an item is picked, the field text is replaced first, which fires the
                    // text watcher below (nulling pickedCurrentUniversity and setting the error).
                    // This listener then runs, restoring the value and clearing the error. Pick
                    // order matters: a typed value that was never picked leaves
                    // pickedCurrentUniversity null.
                    pickedCurrentUniversity = autoComplete.getItem(position);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                currentUniversity.setError(null);

            }
        });

        // Any edit, typed or set by code, clears the picked value and sets the error; only a later
        // item click clears it again.
        currentUniversity.addTextChangedListener(new TextWatcher() {
            // Set null explicitly to clear the previous object set
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                pickedCurrentUniversity = null;
                currentUniversity.setError("choose from the list, else choose other and add");

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Same pick-then-watch pairing as the current university field, using the shared adapter.
        almaMaterUniversity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    pickedAlmaMater = autoComplete.getItem(position);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                almaMaterUniversity.setError(null);

            }
        });

        almaMaterUniversity.addTextChangedListener(new TextWatcher() {
            // Set null explicitly to clear the previous object set
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                pickedAlmaMater = null;
                almaMaterUniversity.setError("choose from the list, else choose other and add");

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Same pairing again, for the intern university field.
        internUniversity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    pickedInternUniversity = autoComplete.getItem(position);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                internUniversity.setError(null);

            }
        });

        internUniversity.addTextChangedListener(new TextWatcher() {
            // Set null explicitly to clear the previous object set
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                pickedInternUniversity = null;
                internUniversity.setError("choose from the list, else choose other and add");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Created before its listener and attached to the field at once; ArrayAdapter.add notifies
        // the view, so suggestions appear when the snapshot arrives.
        final ArrayAdapter<String> autoCompleteCountry = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);

        // Each snapshot clears and refills the country list, so the suggestions follow the
        // database.
        countriesListener = mDatabaseRef.child("countries").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                autoCompleteCountry.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    String name = postSnapshot.child("name").getValue(String.class);
                    autoCompleteCountry.add(name);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        country.setAdapter(autoCompleteCountry);

        // Picked country comes from this adapter's current item at the clicked position.
        country.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    pickedCountry = autoCompleteCountry.getItem(position);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                country.setError(null);

            }
        });

        // The country error text offers no "add" step, since this field has no footer for new
        // entries.
        country.addTextChangedListener(new TextWatcher() {
            // Set null explicitly to clear the previous object set
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                pickedCountry = null;
                country.setError("choose from the list, else choose other");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Same live-list pattern as countries, for the "departments" node.
        final ArrayAdapter<String> autoCompleteDepartment = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);

        departmentsListener = mDatabaseRef.child("departments").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                autoCompleteDepartment.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    String name = postSnapshot.child("name").getValue(String.class);
                    autoCompleteDepartment.add(name);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        department.setAdapter(autoCompleteDepartment);

        // Picked department comes from this adapter's current item at the clicked position.
        department.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    pickedDepartment = autoCompleteDepartment.getItem(position);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                department.setError(null);

            }
        });

        department.addTextChangedListener(new TextWatcher() {
            // Set null explicitly to clear the previous object set
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                pickedDepartment = null;
                department.setError("choose from the list, else choose other");

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Same pattern for graduation years, but each entry reads the child "year" instead of
        // "name".
        final ArrayAdapter<String> autoCompleteYear = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);

        yearsListener = mDatabaseRef.child("graduationYear").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                autoCompleteYear.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    String year = postSnapshot.child("year").getValue(String.class);
                    autoCompleteYear.add(year);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        almaGradYear.setAdapter(autoCompleteYear);
        // Picked year comes from this adapter's current item at the clicked position.
        almaGradYear.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    pickedGraduationYear = autoCompleteYear.getItem(position);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                almaGradYear.setError(null);

            }
        });

        almaGradYear.addTextChangedListener(new TextWatcher() {
            // Set null explicitly to clear the previous object set
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                pickedGraduationYear = null;
                almaGradYear.setError("choose from the list, else choose other");

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Checked means edit mode; unchecking saves. Each save therefore needs an on then off
        // cycle, and that pair is also what moves the topic subscriptions.
        edit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlocks the whole card, changes the label to the save prompt and hides the
                // reminder card.
                if (isChecked) {
                    setViewAndChildrenEnabled(card, true);
                    editText.setText("TOGGLE TO SAVE");
                    editText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    please.setVisibility(View.GONE);

                    // The topic names are built from the field texts as they stand before editing,
                    // so these calls leave the topics joined at the last save.
                    String topic = country.getText().toString();
                    // With an empty country none of the three unsubscribes run, even if the
                    // university fields have text.
                    if (!topic.isEmpty()) {

                        // unsubscribe from the current topics while editing
                        try {
                            // For a value like "Europe | France" this keeps the text after " | ",
                            // giving "France", which is used as the country topic. Without the
                            // separator the topic keeps the full field text.
                            if (topic.contains(" | "))
                            topic = topic.substring(topic.indexOf(" | ") + 3, topic.length());
                        } catch (StringIndexOutOfBoundsException e) {

                        }
                        // The three calls share one try; topicName makes each name one that topics
                        // accept, so none is rejected and skips the later calls.
                        try {
                            // Example: with country "Europe | France", current university "State
                            // College" and alma mater "City Institute", the topics left are
                            // "France", "cU_State_College" and "Alma_City_Institute".
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName(topic));
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName("cU_" + currentUniversity.getText().toString()));
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName("Alma_" + almaMaterUniversity.getText().toString()));
                        } catch (IllegalArgumentException e) {

                        }
                    }

                } else {

                    // Locks the card again and re-enables the same controls as at setup, for the
                    // same reason.
                    editText.setText("TOGGLE TO EDIT");
                    editText.setTextColor(getResources().getColor(R.color.black));
                    setViewAndChildrenEnabled(card, false);
                    edit.setEnabled(true);
                    editText.setEnabled(true);
                    pleaseButton.setEnabled(true);
                    myPost.setEnabled(true);

                    // subscribe to the topics of the saved profile
                    String topic = country.getText().toString();
                    // Built like the unsubscribe branch, so the same field text gives the same
                    // topic names; with an empty country no topics are joined.
                    if (!topic.isEmpty()) {

                        try {
                            if (topic.contains(" | "))
                            topic = topic.substring(topic.indexOf(" | ") + 3, topic.length());
                        } catch (StringIndexOutOfBoundsException e) {

                        }
                        try {
                            // Joins the topics for the values about to be saved; a later edit
                            // session leaves these same names.
                            FirebaseMessaging.getInstance().subscribeToTopic(topicName(topic));
                            FirebaseMessaging.getInstance().subscribeToTopic(topicName("cU_" + currentUniversity.getText().toString()));
                            FirebaseMessaging.getInstance().subscribeToTopic(topicName("Alma_" + almaMaterUniversity.getText().toString()));
                        } catch (IllegalArgumentException e) {

                        }
                    }

                    // Re-enabled on its own because the card lock above may have reached it.
                    mGoogleLoginButton.setEnabled(true);
                    // Builds the full record from the fields; the photo URL becomes "" when the
                    // account has none, the constant "1" fills its slot each time, and the
                    // counters and representative are the values loaded earlier.
                    ModelProfile modelProfile = new ModelProfile(user.getUid(), user.getDisplayName(), user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "",
                            country.getText().toString(), currentUniversity.getText().toString(), department.getText().toString(), almaMaterUniversity.getText().toString(),
                            internUniversity.getText().toString(), user.getEmail(), FirebaseInstanceId.getInstance().getToken(), almaGradYear.getText().toString(), supervisor.getText().toString(),
                            "1",profileViews,likeCount,followCount, representative);

                    // Session copies are updated from the same texts, so the reminder card and
                    // later views see the new values without a reload.
                    UserSessionManager.saveUserData("country", country.getText().toString());
                    UserSessionManager.saveUserData("current_university", currentUniversity.getText().toString());
                    UserSessionManager.saveUserData("current_department", department.getText().toString());
                    UserSessionManager.saveUserData("alma_mater", almaMaterUniversity.getText().toString());
                    UserSessionManager.saveUserData("intern", internUniversity.getText().toString());
                    UserSessionManager.saveUserData("intern", almaGradYear.getText().toString());
                    UserSessionManager.saveUserData("supervisor", supervisor.getText().toString());

                    // Two maps are built because the Realtime Database and Firestore receive
                    // different shapes from ModelProfile.
                    Map<String, Object> postValues = modelProfile.toMap();
                    Map<String, Object> postValuesFireStore = modelProfile.toMapFireStore();

                    Map<String, Object> childUpdates = new HashMap<>();
                    // A path key in updateChildren sets the whole node at that path, so the user
                    // node becomes exactly postValues, including the email and name written at
                    // sign-in.
                    childUpdates.put("/users/" + user.getUid(), postValues);
                    mDatabaseRef.updateChildren(childUpdates);
                    // set without merge options replaces the Firestore document with this map.
                    db.collection("users").document(user.getUid())
                            .set(postValuesFireStore);
                }

            }
        });

        // The reminder card only hides for this view; the check below shows it again on the next
        // view while a value is still missing.
        pleaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                please.setVisibility(View.GONE);
            }
        });
        // The reminder shows when any of country, current university or the "intern" session value
        // equals "".
        if (UserSessionManager.getUserDetailString("country").equals("") || UserSessionManager.getUserDetailString("current_university").equals("") || UserSessionManager.getUserDetailString("intern").equals(""))
            please.setVisibility(View.VISIBLE);


        return view;
    }

    // Instance fields placed after onCreateView are still initialised at construction, so the
    // universities listener always finds this list.
    List<String> list_uni = new ArrayList<>();
    // Each holds the last suggestion picked in its field and is reset to null by any text change
    // in that field.
    String pickedCountry, pickedCurrentUniversity, pickedDepartment, pickedAlmaMater, pickedInternUniversity, pickedGraduationYear;

    // Returns true only when the stored "justSignedIn" flag is false, and sets it in the same
    // call, so a second call returns false; a NullPointerException from the lookup gives false.
    private boolean isFirstTime() {
        boolean old = false;

        try {
            // The flag written here is only read back by this method.
            old = UserSessionManager.getUserDetailBoolean("justSignedIn");
            if(!old){
                UserSessionManager.saveUserData("justSignedIn",true);

            }
        }catch (NullPointerException ignored){
            return false;
        }


        return !old;
    }


    // Dismisses the progress dialog for both outcomes, then shows exactly one of the two layouts
    // for the given user.
    private void setAuthenticatedUI(FirebaseUser user) {
        mAuthProgressDialog.dismiss();
        if (user != null) {
            notsigned.setVisibility(View.GONE);
            signed.setVisibility(View.VISIBLE);
        } else {
            notsigned.setVisibility(View.VISIBLE);
            signed.setVisibility(View.GONE);
        }
    }

    // Plain error dialog with an OK button that only closes it.
    private void showErrorDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // Request code 1 matches the one used by signIn; other codes are passed only to the
    // superclass.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // A failed or cancelled Google sign-in yields a result whose isSuccess is false, which
            // takes the error-dialog path.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
            } else {
                // Google Sign In failed, update UI appropriately
                showErrorDialog(getString(R.string.googleError));
            }
        }
    }

    private void signIn() {

        // Uses the Google API client held statically by ActivityMain, which has to exist before
        // the sign-in button is tapped.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(ActivityMain.mGoogleApiClient);
        // The request code 1 is what onActivityResult checks to pick out this result.
        startActivityForResult(signInIntent, 1);
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d("TAG", "onConnectionFailed:" + connectionResult);
        showErrorDialog(getString(R.string.playError));
    }

    // Shows the progress dialog, which the auth listener or a failure below dismisses; success is
    // handled entirely by the auth-state listener.
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        mAuthProgressDialog.show();
        // Builds the Firebase credential from the Google ID token alone, with no access token.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // Binding the listener to the activity stops the callback once that activity is stopped.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // If sign in fails, display a message to the user. If sign in succeeds
                        // the auth state listener will be notified and logic to handle the
                        // signed in user can be handled in the listener.
                        if (!task.isSuccessful()) {
                            mAuthProgressDialog.dismiss();
                            showErrorDialog(getString(R.string.authFailed));
                        }
                    }
                });
    }

    // Removes each suggestion listener by the exact object kept when it was added, so none keeps
    // updating adapters of a destroyed view.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mDatabaseRef.child("universities").removeEventListener(universitiesListener);
        mDatabaseRef.child("countries").removeEventListener(countriesListener);
        mDatabaseRef.child("departments").removeEventListener(departmentsListener);
        mDatabaseRef.child("graduationYear").removeEventListener(yearsListener);
    }

    // The auth listener is attached here and removed in onStop, so sign-in changes update this
    // view only while the fragment is started.
    @Override
    public void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);

    }

    // The null check guards removal, though mAuthListener is set in onCreateView before onStart.
    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    // Asks for a university name and files it as a suggestion; the live "universities" list read
    // by the adapters is not written here.
    public void addUniversity() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because the dialog supplies its own container.
        View dialogview = getLayoutInflater().inflate(R.layout.edittext_dialog, null);
        alert.setView(dialogview);
        final EditText edt = (EditText) dialogview.findViewById(R.id.edit1);
        edt.setHint("Enter university/college full name");
        alert.setTitle("Add your university");

        alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // push() only generates a fresh unique key under "universities" and writes nothing
                // there; the key names the new entry under "suggesteDuniversities".
                String key = mDatabaseRef.child("universities").push().getKey();
                // Whatever text was typed is written, including an empty string if the field was
                // left blank.
                mDatabaseRef.child("suggesteDuniversities/" + key).child("name").setValue(edt.getText().toString());

                // Shown in the activity's coordinator layout looked up in onCreateView.
                Snackbar.make(coordinatorLayout, "Thanks, we'll review and add it ASAP.", Snackbar.LENGTH_LONG).show();
            }
        });

        // Cancel closes the dialog without writing anything.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();
    }


}
