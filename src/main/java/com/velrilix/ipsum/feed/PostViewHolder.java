/*
 * Binds one post card in the feed. The constructor looks up every view once. bindToPost fills in
 * the author, relative time, title, follower count, up to three reply pictures, the remaining
 * reply count and the avatar, then attaches the click listeners the caller passes. answerIndex
 * carries the number of pictures shown from the loading loop into the reply text and the hiding of
 * unused slots.
 */
package com.velrilix.ipsum.feed;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrilix.ipsum.ModelPosts;
import com.velrilix.ipsum.R;
import com.velrilix.ipsum.RoundedImageView;
import com.squareup.picasso.Picasso;

public class PostViewHolder extends RecyclerView.ViewHolder {
    public TextView name, title, replyCount, followCount, timestamp, optionMenu;
    public ImageView closeOptionMenu;
    public Button button, button0, button1, button2, shareButton;
    public ToggleButton followButton;
    public FrameLayout optionFrame, followFrame;
    public LinearLayout ansPic, ansThis;
    public CardView card;
    /**
     * Three fixed slots; the loading loop stops at this size.
     */
    public RoundedImageView[] ansPicture = new RoundedImageView[3];
    public RoundedImageView profilePic;
    /**
     * Reset at the start of each bind, since a recycled holder keeps the value from its last post.
     */
    private int answerIndex;

    public PostViewHolder(View itemView) {
        super(itemView);
        name = (TextView) itemView.findViewById(R.id.name);
        timestamp = (TextView) itemView.findViewById(R.id.timestamp);
        title = (TextView) itemView.findViewById(R.id.title);
        followCount = (TextView) itemView.findViewById(R.id.followCount);
        followButton = (ToggleButton) itemView.findViewById(R.id.followButton);
        replyCount = (TextView) itemView.findViewById(R.id.replyCount);
        shareButton = (Button) itemView.findViewById(R.id.shareButton);
        profilePic = (RoundedImageView) itemView.findViewById(R.id.profilePic);
        optionMenu = (TextView) itemView.findViewById(R.id.optionMenu);
        closeOptionMenu = (ImageView) itemView.findViewById(R.id.closeOptionMenu);
        optionFrame = (FrameLayout) itemView.findViewById(R.id.optionFrame);
        button = (Button) itemView.findViewById(R.id.button);
        button0 = (Button) itemView.findViewById(R.id.button0);
        button1 = (Button) itemView.findViewById(R.id.button1);
        button2 = (Button) itemView.findViewById(R.id.button2);
        card = (CardView) itemView.findViewById(R.id.card_view_pie);
        followFrame = (FrameLayout) itemView.findViewById(R.id.follow);
        ansPic = (LinearLayout) itemView.findViewById(R.id.ansPic);
        ansThis = (LinearLayout) itemView.findViewById(R.id.ansThis);
        ansPicture[0] = (RoundedImageView) itemView.findViewById(R.id.reply_photo1);
        ansPicture[1] = (RoundedImageView) itemView.findViewById(R.id.reply_photo2);
        ansPicture[2] = (RoundedImageView) itemView.findViewById(R.id.reply_photo3);
    }

    public void bindToPost(final ModelPosts post, View.OnClickListener starClickListener, View.OnClickListener shareClickListener,
                           View.OnClickListener optionMenuClickListener, View.OnClickListener closeMenuClickListener, View.OnClickListener frameClickListener,
                           View.OnClickListener button0ClickListener, View.OnClickListener button1ClickListener, View.OnClickListener button2ClickListener, View.OnClickListener profileClickListener) {

        // A non-empty affiliation is appended, e.g. "Name at School"; an empty one shows the name
        // alone.
        if (!"".equals(post.cU)) {
            name.setText(post.name + " at " + post.cU);
        } else {
            name.setText(post.name);
        }

        // Relative time against now with second resolution and abbreviated units, so a post from
        // five minutes ago shows in a short form of "5 minutes ago".
        CharSequence stamp = DateUtils.getRelativeTimeSpanString(post.timeStamp,
                System.currentTimeMillis(),
                DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL);
        timestamp.setText(String.valueOf(stamp));

        title.setText(post.title);
        // Titles of 70 characters or more use a smaller text size so they fit the card; shorter
        // ones get the layout's 20 sp back.
        if (post.title.length() >= 70) {
            title.setTextSize(17);
        } else {
            title.setTextSize(20);
        }

        // 0 and 1 take the singular: "0 Follower", "1 Follower", "2 Followers".
        if (post.followCount == 0 || post.followCount == 1) {
            followCount.setText(String.valueOf(post.followCount) + " Follower");
        } else {
            followCount.setText(String.valueOf(post.followCount) + " Followers");
        }

        answerIndex = 0;
        // Each picture shown is made visible again, because a previous bind of this holder may
        // have hidden its slot.
        for (String pic: post.answerPic.values()) {
            if(answerIndex >= 3){
                break;
            }
            // Picasso rejects an empty path string, so an empty URL is passed as null, which shows
            // the placeholder instead.
            Picasso.with(ansPicture[answerIndex].getContext())
                    .load(pic.isEmpty() ? null : pic)
                    .error(R.drawable.account)
                    .placeholder(R.drawable.account)
                    .resize(512,512)
                    .onlyScaleDown()
                    .centerCrop()
                    .into(ansPicture[answerIndex]);

            ansPicture[answerIndex].setVisibility(View.VISIBLE);
            answerIndex++;
        }
        String reply = " Replies";
        // The text counts the replies beyond the pictures shown, e.g. replyCount 5 with 2 pictures
        // gives "+ 3 Replies", and replyCount 3 with 3 pictures gives "+ 0 Reply".
        if(answerIndex < 3){
            if(post.replyCount - answerIndex <= 1){
                reply = " Reply";
            }
            replyCount.setText("+ " + String.valueOf(post.replyCount - answerIndex) + reply);
        } else {
            if(post.replyCount - 3 <= 1){
                reply = " Reply";
            }
            replyCount.setText("+ " + String.valueOf(post.replyCount - 3) + reply);
        }
        if(answerIndex < 3){
            // Hides the unused slots, e.g. with one picture slots 1 and 2 become GONE.
            while(answerIndex < 3){
                ansPicture[answerIndex].setVisibility(View.GONE);
                answerIndex++;
            }
        }
        // An empty avatar URL loads the default account drawable; otherwise that drawable is the
        // placeholder and error image.
        if(!post.profilePic.equals("")){
            Picasso.with(profilePic.getContext())
                    .load(post.profilePic)
                    .error(R.drawable.account)
                    .placeholder(R.drawable.account)
                    .into(profilePic);
        } else {
            Picasso.with(profilePic.getContext())
                    .load(R.drawable.account)
                    .into(profilePic);
        }

        // Bind Click Listeners
        followButton.setOnClickListener(starClickListener);
        shareButton.setOnClickListener(shareClickListener);
        name.setOnClickListener(profileClickListener);
        profilePic.setOnClickListener(profileClickListener);
        optionMenu.setOnClickListener(optionMenuClickListener);
        closeOptionMenu.setOnClickListener(closeMenuClickListener);
        // Tapping the open option frame closes it with the same listener as the close icon.
        optionFrame.setOnClickListener(closeMenuClickListener);
        button.setOnClickListener(frameClickListener);
        button0.setOnClickListener(button0ClickListener);
        button1.setOnClickListener(button1ClickListener);
        button2.setOnClickListener(button2ClickListener);
    }
}
