/*
 * Holds one reply as public fields for Firebase to fill through the empty constructor and to write
 * through toMap. The full constructor sets every scalar field; the like and mark maps start empty
 * and, with optionClicked, are left out of toMap, so a write from it sets only counters, text,
 * links and identifiers.
 */
package com.velrilix.ipsum;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class ModelReplies {
    public String uid;
    public String name;
    public String profilePic;
    public String cU;
    public String pushId;
    public Long timeStamp;
    public String replyText;
    public String url;
    public String feedImage;
    public String QId;
    /**
     * Counters start at 0, so documents without them read back as 0.
     */
    public int likeCount = 0;
    public Map<String, Boolean> like = new HashMap<>();
    public Map<String, Boolean> mark = new HashMap<>();
    public Long rating;
    public int notUseful = 0;
    public int spam = 0;
    public boolean optionClicked;
    /**
     * Firebase needs this empty constructor to build a reply from a document.
     */
    public ModelReplies(){

    }

    /**
     * pushId and QId come last in the argument list though they sit early among the fields, so
     * callers must follow the signature.
     */
    public ModelReplies(
            String uid, String name, String profilePic, String cU, String replyText,
            Long timeStamp, String url, String feedImage, int likeCount, int notUseful, int spam,
            Long rating , String pushId, String QId) {
        this.uid = uid;
        this.name = name;
        this.profilePic = profilePic;
        this.cU = cU;
        this.pushId = pushId;
        this.timeStamp = timeStamp;
        this.replyText = replyText;
        this.url = url;
        this.feedImage = feedImage;
        this.likeCount = likeCount;
        this.QId = QId;
        this.spam = spam;
        this.notUseful = notUseful;
        this.rating = rating;
    }

    @Exclude
    public Map<String,Object> toMap(){
        HashMap<String, Object > result = new HashMap<>();
        result.put("uid", uid);
        result.put("name", name);
        result.put("profilePic", profilePic);
        result.put("replyText", replyText);
        // ServerValue.TIMESTAMP makes the server write its own time, so the timeStamp field's
        // value isn't sent.
        result.put("timeStamp", ServerValue.TIMESTAMP);
        result.put("url", url);
        result.put("cU",cU);
        result.put("feedImage",feedImage);
        result.put("likeCount",likeCount);
        result.put("notUseful",notUseful);
        result.put("spam", spam);
        result.put("rating",ServerValue.TIMESTAMP);
        result.put("pushId",pushId);
        result.put("QId",QId);
        return result;
    }
}
