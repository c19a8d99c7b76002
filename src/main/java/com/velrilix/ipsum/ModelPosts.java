/*
 * Holds one post as public fields that Firebase fills through the empty constructor, and turns a
 * post into a map for writing through toMap. The full constructor sets the scalar fields only; the
 * follow, answerPic and mark maps start empty, and toMap leaves them and optionClicked out.
 */
package com.velrilix.ipsum;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class ModelPosts {
    public String uid;
    public String name;
    public String profilePic;
    public String cU;
    public String title;
    public Long timeStamp;
    public Boolean tag;
    public boolean optionClicked;
    /**
     * Counters start at 0, so a document without the field reads back as 0 instead of failing to
     * set a primitive.
     */
    public int followCount = 0;
    public int replyCount = 0;
    public int wrongTag = 0;
    public int notUseful = 0;
    public int spam = 0;
    public Map<String, Boolean> follow = new HashMap<>();
    public Map<String, String> answerPic = new HashMap<>();
    public Map<String, Boolean> mark = new HashMap<>();
    public Long rating;
    /**
     * Firebase needs this empty constructor to create the object before it sets fields from a
     * document.
     */
    public ModelPosts(){

    }

    public ModelPosts(
            String uid, String name, String profilePic, String cU, String title, Long timeStamp,
            Boolean tag, int followCount, int replyCount, int wrongTag, int notUseful, int spam,
            Long rating ) {
        this.uid = uid;
        this.name = name;
        this.profilePic = profilePic;
        this.cU = cU;
        this.title = title;
        this.timeStamp = timeStamp;
        this.tag = tag;
        this.followCount = followCount;
        this.replyCount = replyCount;
        this.wrongTag = wrongTag;
        this.notUseful = notUseful;
        this.spam = spam;
        this.rating = rating;
    }

    @Exclude
    public Map<String,Object> toMap(){
        HashMap<String, Object > result = new HashMap<>();
        result.put("uid",uid);
        result.put("name", name);
        result.put("profilePic", profilePic);
        result.put("cU", cU);
        result.put("title", title);
        // ServerValue.TIMESTAMP is a Realtime Database placeholder replaced by the server's time
        // on write, so the timeStamp field's own value is never sent.
        result.put("timeStamp", ServerValue.TIMESTAMP);
        result.put("tag", tag);
        result.put("followCount", followCount);
        result.put("replyCount", replyCount);
        result.put("wrongTag", wrongTag);
        result.put("notUseful", notUseful);
        result.put("spam", spam);
        result.put("rating",ServerValue.TIMESTAMP);
        return result;
    }
}
