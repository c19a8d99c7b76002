/*
 * Holds the views of one alumni list row, looked up once in the constructor; bindToPost fills the
 * name, current affiliation and rounded picture from a ModelProfile.
 */
package com.velrilix.ipsum.feed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velrilix.ipsum.ModelProfile;
import com.velrilix.ipsum.R;
import com.velrilix.ipsum.RoundedImageView;
import com.squareup.picasso.Picasso;

public class AlumniViewHolder extends RecyclerView.ViewHolder {

    public TextView name, timestamp, cU;
    public RoundedImageView profilePic;

    public AlumniViewHolder(View itemView) {
        super(itemView);

        name = itemView.findViewById(R.id.user_name);
        timestamp = itemView.findViewById(R.id.last_timeStamp);
        profilePic = itemView.findViewById(R.id.dp);
        cU = itemView.findViewById(R.id.current_university);
    }

    public void bindToPost(ModelProfile profile) {

        name.setText(profile.userName);
        cU.setText(profile.cUid);
        // An empty dpUrl loads the default account drawable directly; any other URL loads with
        // that drawable as both placeholder and error image.
        if(!profile.dpUrl.equals("")){
            Picasso.with(profilePic.getContext())
                    .load(profile.dpUrl)
                    .error(R.drawable.account)
                    .placeholder(R.drawable.account)
                    .into(profilePic);
        } else {
            Picasso.with(profilePic.getContext())
                    .load(R.drawable.account)
                    .into(profilePic);
        }
    }
}
