/*
 * A search screen for alumni: a country box with suggestions from the Firebase "countries" node,
 * two switches that narrow the search, and a child AlumniQuery fragment that shows results.
 * onCreateView binds the views and wires the listeners. onViewCreated loads the first child
 * fragment and sets the search button's handler. Picking a suggestion, the keyboard's search key
 * and either switch all end in search.performClick(), which builds a new AlumniQuery from the
 * switches, the stored profile and the typed country. onDestroyView removes the database listener
 * that onCreateView added.
 */
package com.velrilix.ipsum;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velrilix.ipsum.feed.AlumniQuery;

public class FragmentAdvice extends Fragment {
    /**
     * Holds the suggestion last chosen and goes back to null on any edit; the search handler reads
     * the box's text, not this field.
     */
    String pickedCountry;
    AutoCompleteTextView countryTV;
    DatabaseReference mDatabaseRef;
    ValueEventListener countriesListener;
    /**
     * These views are static so that the static filterClick can reach them; they point at the
     * views of the most recently created view.
     */
    public static RelativeLayout focus;
    public static SwitchCompat alumniSwitch;
    public static SwitchCompat batchSwitch;
    ImageButton search;
    ImageButton filter;
    public static LinearLayout filterll;
    public static LinearLayout banner;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_advice, container, false);
        focus=view.findViewById(R.id.focus);
        countryTV=view.findViewById(R.id.countryy);
        alumniSwitch=view.findViewById(R.id.alumniSwitch);
        batchSwitch=view.findViewById(R.id.batchSwitch);
        search=view.findViewById(R.id.searchB);
        filter=view.findViewById(R.id.filter);
        filterll=view.findViewById(R.id.filterll);
        banner=view.findViewById(R.id.banner);

        // An empty stored value leaves the switch label as the layout sets it.
        String current_university=UserSessionManager.getUserDetailString("current_university");
        if(!current_university.equals("")){
            try {
            int i = current_university.indexOf("-");
            // For "Abc-Xyz", indexOf gives 3 and the label is "Alumni of Abc". A leading dash
            // gives an empty prefix. With no dash, indexOf is -1 and substring throws, which sends
            // control to the catch.
            String uni = current_university.substring(0, i);
            alumniSwitch.setText("Alumni of " + uni);
            }     // no dash in the stored value: show it whole
             catch (StringIndexOutOfBoundsException e){alumniSwitch.setText("Alumni of " + current_university);}
    }
        String almaMater=UserSessionManager.getUserDetailString("alma_mater");
        if(!almaMater.equals("")){
            try {
            int i = almaMater.indexOf("-");
            // Splits the value at the first dash, in the same way as the current university label
            // above.
            String uni = almaMater.substring(0, i);
            String batch="Batch mates of "+uni;
            batchSwitch.setText(batch);
        }
        catch (StringIndexOutOfBoundsException e){batchSwitch.setText("Batch mates of " +almaMater);}
        }

    filter.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            filterClick();
        }
    });
        mDatabaseRef=FirebaseDatabase.getInstance().getReference();
        final ArrayAdapter<String> autoCompleteCountry = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        // Fires again on every change to the node while it is attached, so the adapter is cleared
        // first to keep names from repeating. onCancelled does nothing, so the list keeps its last
        // contents.
        countriesListener = mDatabaseRef.child("countries").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                autoCompleteCountry.clear();
                for(DataSnapshot ds : dataSnapshot.getChildren()) {
                    String name=ds.child("name").getValue(String.class);
                    autoCompleteCountry.add(name);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The adapter is attached while still empty; ArrayAdapter.add notifies by default, so
        // suggestions appear as the data arrives.
        countryTV.setAdapter(autoCompleteCountry);
        countryTV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // AutoCompleteTextView replaces the text before calling this listener. The text
                // watcher has therefore already cleared pickedCountry and set the error, and both
                // are undone here.
                pickedCountry = autoCompleteCountry.getItem(position);
                countryTV.setError(null);

                // The click handler is only set in onViewCreated, which runs before the user can
                // pick anything.
                search.performClick();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(countryTV.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        countryTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit, typing included, marks the box as invalid until a suggestion is
                // chosen.
                pickedCountry=null;
                countryTV.setError("Choose from the list");

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        countryTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action; any other action falls through to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search.performClick();
                    return true;
                }
                return false;
            }
        });MyFocusChangeListener myFocusChangeListener=new MyFocusChangeListener();
        // The search handler's clearFocus triggers this listener, which hides the keyboard.
        countryTV.setOnFocusChangeListener(myFocusChangeListener);

        alumniSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // At most one switch stays on. Turning alumni on while batch is on
                        // unchecks batch, whose listener also clicks search, so the search runs
                        // twice and numberSearch grows by 2.
                        if(alumniSwitch.isChecked() && batchSwitch.isChecked()){
                            batchSwitch.setChecked(false);
                        }
                search.performClick();
            }
        });
        batchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirror of the alumni listener: turning batch on unchecks alumni, and a search
                // follows.
                if(alumniSwitch.isChecked() && batchSwitch.isChecked()){
                    alumniSwitch.setChecked(false);
                }
                search.performClick();
            }
        });
        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mDatabaseRef.child("countries").removeEventListener(countriesListener);
    }

    /**
     * Hiding the filter row also clears the alumni switch but not the batch switch.
     * setChecked(false) fires the switch listener, and so a search, only if the switch was on.
     */
    public static void filterClick(){
        if(filterll.getVisibility() == View.GONE) {
            filterll.setVisibility(View.VISIBLE);
        }
        else {
            filterll.setVisibility(View.GONE);
            alumniSwitch.setChecked(false);
        }
    }

    /**
     * Hides the keyboard when the country box loses focus; the id check limits it to that box.
     */
    private class MyFocusChangeListener implements View.OnFocusChangeListener{
        @Override
        public void onFocusChange(View view, boolean hasFocus){
            if(view.getId()==R.id.countryy && !hasFocus){
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(),0);
            }
        }
    }


    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // Fills the result area before any search, with the same fixed string for all three
        // arguments.
        Fragment fragment = new AlumniQuery();
        Bundle args=new Bundle();
        String placeholderString="lexdoe";
        args.putString("aMid",placeholderString);
        args.putString("almaGradYear",placeholderString);
        args.putString("country",placeholderString);
        fragment.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(R.id.alumni_frag, fragment).commit();

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts every search in the session store. For example, a stored 2 becomes 3, and
                // from then on a profile without a country or current university triggers the
                // dialog.
                int count=UserSessionManager.getUserDetailInteger("numberSearch");
                int newCount=count+1;
                UserSessionManager.saveUserData("numberSearch",newCount);
                if(UserSessionManager.getUserDetailInteger("numberSearch")>=3 && (UserSessionManager.getUserDetailString("country").equals("") || UserSessionManager.getUserDetailString("current_university").equals(""))){
                    AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                    // OK does nothing beyond closing the dialog, and the search below goes on
                    // whether or not the dialog is shown.
                    builder.setTitle("Oh no!").setMessage("Please fill your profile and be a part of this network.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                            .setNegativeButton(R.string.later, null);

                    AlertDialog dialog=builder.create();
                    // The window exists once create() returns, so the animation can be set before
                    // show().
                    dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
                    dialog.show();

                }
                // Also closes the keyboard through the focus listener.
                countryTV.clearFocus();
                // Three cases. Alumni passes the current university with a fixed year string.
                // Batch passes the year with a fixed string in aMid. Neither passes fixed strings
                // for both. The country is always the raw text, which may be empty or not from the
                // list.
                if(alumniSwitch.isChecked()){
                    String current_university=UserSessionManager.getUserDetailString("current_university");
                    // An empty university leaves the current result fragment in place and shows
                    // only the message.
                    if(current_university.equals("")){
                        // Needs the host activity to hold the CoordinatorLayout with id
                        // coordinatorLayout.
                        Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout),"Your profile's current university is empty, can't perform alumni search.", Snackbar.LENGTH_LONG).show();
                    }
                    else {
                        Fragment fragment = new AlumniQuery();
                        Bundle args=new Bundle();
                        args.putString("aMid",current_university);
                        args.putString("country",countryTV.getText().toString());
                        args.putString("almaGradYear","ALEXDOE");
                        fragment.setArguments(args);
                        getChildFragmentManager().beginTransaction().replace(R.id.alumni_frag, fragment).commit();

                    }
                }
        else if(batchSwitch.isChecked()){
            // The graduation year is read from the "intern" key; if it is empty, only the Snackbar
            // is shown.
            String graduationYear=UserSessionManager.getUserDetailString("intern");
            if(graduationYear.equals("")){
                Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout),"Your profile's graduation year is empty, can't perform batch mates search.", Snackbar.LENGTH_LONG).show();
            }
            else {
                Fragment fragment = new AlumniQuery();
                Bundle args=new Bundle();
                args.putString("aMid","ALEXDOE");
                args.putString("almaGradYear",graduationYear);
                args.putString("country",countryTV.getText().toString());
                fragment.setArguments(args);
                // replace() swaps out whatever AlumniQuery is in alumni_frag, so only the latest
                // search stays.
                getChildFragmentManager().beginTransaction().replace(R.id.alumni_frag, fragment).commit();
            }}
        else {
            Fragment fragment = new AlumniQuery();
            Bundle args=new Bundle();
            args.putString("aMid","ALEXDOE");
            args.putString("almaGradYear","ALEXDOE");
            args.putString("country",countryTV.getText().toString());
            fragment.setArguments(args);
            // With no switch on, only the country text narrows the search.
            getChildFragmentManager().beginTransaction().replace(R.id.alumni_frag, fragment).commit();
        }
            }
        });

    }

}
