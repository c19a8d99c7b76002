/*
 * Holds the views of one reply row in a RecyclerView list and fills them from a ModelReplies
 * record. The constructor looks up every child view once by id, so later binds reuse the found
 * references instead of searching the layout again. bindToPost writes the name, relative time,
 * HTML reply text, link, like count and images, then attaches the click listeners the caller
 * supplies. Because rows are recycled, each optional view is set to VISIBLE or GONE on every bind
 * rather than on only one branch.
 */
package com.velrilix.ipsum.feed;

import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrilix.ipsum.ModelReplies;
import com.velrilix.ipsum.R;
import com.velrilix.ipsum.RoundedImageView;
import com.squareup.picasso.Picasso;

public class ReplyViewHolder extends RecyclerView.ViewHolder {

    public TextView name;
    public TextView timestamp;
    public TextView replyTV;
    public TextView url;
    public TextView likeCount;
    public ToggleButton likeButton;
    public ImageView feedImageView;
    public RoundedImageView profilePic;
    public TextView optionMenu;
    public ImageView closeOptionMenu;
    public Button button;
    public Button button0;
    public Button button1;
    public FrameLayout optionFrame;
    public FrameLayout likeFrame;
    public CardView card;

    /**
     * The inflated layout must contain these ids, since bindToPost calls methods on most of these
     * fields without null checks.
     */
    public ReplyViewHolder(View view) {
        super(view);

        name = (TextView) view.findViewById(R.id.name);
        timestamp = (TextView) view.findViewById(R.id.timestamp);
        replyTV = (TextView) view.findViewById(R.id.txtReply);
        url = (TextView) view.findViewById(R.id.txtUrl);
        likeCount = (TextView) view.findViewById(R.id.likeCount);
        likeButton = (ToggleButton) view.findViewById(R.id.likeButton);
        feedImageView = (ImageView) view.findViewById(R.id.feedImage1);
        profilePic = (RoundedImageView) view.findViewById(R.id.profilePic);
        optionMenu = (TextView) view.findViewById(R.id.optionMenu);
        closeOptionMenu = (ImageView) view.findViewById(R.id.closeOptionMenu);
        optionFrame = (FrameLayout) view.findViewById(R.id.optionFrame);
        button = (Button) view.findViewById(R.id.button);
        button0 = (Button) view.findViewById(R.id.button0);
        button1 = (Button) view.findViewById(R.id.button1);
        card = (CardView) view.findViewById(R.id.card_view_pie);
        likeFrame = (FrameLayout) view.findViewById(R.id.like);
    }

    /**
     * Listeners come from the caller rather than being created here, so the adapter decides what
     * each click does. name and profilePic share profileImageClickListener, and closeOptionMenu
     * and optionFrame share closeOptionMenuClickListener.
     */
    public void bindToPost(ModelReplies replies, View.OnClickListener likeClickListener,
                           View.OnClickListener optionMenuClickListener, View.OnClickListener closeOptionMenuClickListener,
                           View.OnClickListener buttonClickListener, View.OnClickListener button0ClickListener,
                           View.OnClickListener button1ClickListener,View.OnClickListener profileImageClickListener) {

        // With name "Lee" and cU "Park" the label becomes "Lee at Park". The bold span runs from 0
        // to name.length(), here 0 to 3, so only the name is bold.
        if (!"".equals(replies.cU)){
            String name = replies.name;
            SpannableString str = new SpannableString(name+" at "+replies.cU);
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            this.name.setText(str);
        }else {
            String name = replies.name;
            SpannableString str = new SpannableString(name);
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            this.name.setText(str);
        }

        // SECOND_IN_MILLIS as the minimum resolution lets very recent replies show seconds, while
        // older ones step up to larger units. For example, a stamp 90000 ms old is reported as one
        // minute, abbreviated by FORMAT_ABBREV_ALL.
        CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(
                replies.timeStamp,
                System.currentTimeMillis(),
                DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL);

        timestamp.setText(String.valueOf(timeAgo));

        if (replies.replyText != null && !replies.replyText.equals("")){
            // The single-argument Html.fromHtml is deprecated from API 24, so newer devices use
            // the flag overload. FROM_HTML_MODE_COMPACT separates block elements by one newline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                replyTV.setText(Html.fromHtml(replies.replyText , Html.FROM_HTML_MODE_COMPACT));
            } else {
                replyTV.setText(Html.fromHtml(replies.replyText));
            }
            replyTV.setVisibility(View.VISIBLE);
        }else {
            replyTV.setVisibility(View.GONE);
        }


        if (replies.url!=null && !replies.url.equals("")){
            url.setText(replies.url);
            // LinkMovementMethod makes any link spans in the text respond to taps.
            url.setMovementMethod(LinkMovementMethod.getInstance());
            url.setVisibility(View.VISIBLE);
        }else {
            url.setVisibility(View.GONE);
        }

        likeCount.setText(String.valueOf(replies.likeCount));

        // profilePic is compared without a null check, so it must be non-null. The account
        // drawable shows while loading and after a failed download. An empty value loads that
        // drawable directly, so a recycled row does not keep the previous reply's picture.
        if (!replies.profilePic.equals("")){
            Picasso.with(profilePic.getContext())
                    .load(replies.profilePic)
                    .error(R.drawable.account)
                    .placeholder(R.drawable.account)
                    .into(profilePic);
        }else {
            Picasso.with(profilePic.getContext())
                    .load(R.drawable.account)
                    .into(profilePic);
        }

        if (replies.feedImage != null && !replies.feedImage.equals("")) {

            Picasso.with(feedImageView.getContext())
                    .load(replies.feedImage)
                    .into(feedImageView);

            feedImageView.setVisibility(View.VISIBLE);
        }else {
            feedImageView.setVisibility(View.GONE);
        }

        // Listeners are assigned on every bind, replacing the ones a recycled row held for its
        // previous reply.
        likeButton.setOnClickListener(likeClickListener);
        optionMenu.setOnClickListener(optionMenuClickListener);
        name.setOnClickListener(profileImageClickListener);
        profilePic.setOnClickListener(profileImageClickListener);
        closeOptionMenu.setOnClickListener(closeOptionMenuClickListener);
        optionFrame.setOnClickListener(closeOptionMenuClickListener);
        button.setOnClickListener(buttonClickListener);
        button0.setOnClickListener(button0ClickListener);
        button1.setOnClickListener(button1ClickListener);
    }

}
