/*
 * Gives FragmentFeed one user's posts: onCreateView reads the uid from the host activity's launch
 * intent before the parent builds the view, and getQuery points at userPosts/<uid>.
 */
package com.velrilix.ipsum.feed;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.velrilix.ipsum.FragmentFeed;

public class ProfileFeedQuery extends FragmentFeed {
    String postOwnerUid = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null activity, intent or extras anywhere in this chain is caught and leaves
        // postOwnerUid null.
        try{
            postOwnerUid = getActivity().getIntent().getExtras().getString("uid");
            Log.e("postOwnerUid", postOwnerUid);
        } catch (NullPointerException e){

        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Query getQuery(DatabaseReference databaseReference) {
        // A profile feed consists of the user's posts
        return databaseReference.child("userPosts").child(postOwnerUid);
    }
}
