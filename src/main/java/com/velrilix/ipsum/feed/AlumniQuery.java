package com.velrilix.ipsum.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.Query;
import com.velrilix.ipsum.FragmentAlumniList;

public class AlumniQuery extends FragmentAlumniList {
    /**
     * Filled from the fragment arguments, which must be present and carry all three keys; a null
     * value fails at equals in getQuery.
     */
    String country_string;
    String aM_string;
    String almagradyear;
    String noFilter = "ALEXDOE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before super.onCreateView so anything the base class does there already sees these
        // values.
        Bundle bundle = getArguments();
        country_string = bundle.getString("country");
        aM_string = bundle.getString("aMid");
        almagradyear = bundle.getString("almaGradYear");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Query getQuery(CollectionReference mDatabase, String key) {
        // All my users
        Query userQuery;
        // noFilter is the value meaning "no filter". Both unset gives country only; only the year
        // unset gives country plus aMid. Otherwise it is country plus year, and aMid is ignored
        // even when set.
        if(aM_string.equals(noFilter) && almagradyear.equals(noFilter)){
            userQuery = mDatabase.whereEqualTo("country", country_string);
        } else if(almagradyear.equals(noFilter)){
            userQuery = mDatabase.whereEqualTo("country", country_string)
                    .whereEqualTo("aMid", aM_string);
        } else{
            userQuery = mDatabase.whereEqualTo("country", country_string)
                    .whereEqualTo("almaGradYear", almagradyear);
        }
        return userQuery;
    }
}
