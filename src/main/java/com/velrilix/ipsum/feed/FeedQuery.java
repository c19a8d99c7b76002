/*
 * Gives FragmentFeed the main feed query, the first 100 posts ordered by rating, kept synced in
 * the local cache.
 */
package com.velrilix.ipsum.feed;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.velrilix.ipsum.FragmentFeed;

public class FeedQuery extends FragmentFeed {

    @Override
    public Query getQuery(DatabaseReference databaseReference) {
        // All posts
        Query query = databaseReference.child("posts").limitToFirst(100).orderByChild("rating");
        query.keepSynced(true);
        return query;
    }
}
