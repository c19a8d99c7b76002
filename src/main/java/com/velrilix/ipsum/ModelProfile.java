/*
 * Holds one user profile as public fields, filled by Firebase through the empty constructor
 * (FragmentAlumniList reads users documents into it) and written through one of two maps. toMap
 * and toMapFireStore emit the same keys and differ only in lastUsedTime: toMap puts the Realtime
 * Database placeholder ServerValue.TIMESTAMP, toMapFireStore puts Firestore's
 * FieldValue.serverTimestamp(). Each map therefore belongs with its own database, since each
 * placeholder is only understood by the database it comes from.
 */
package com.velrilix.ipsum;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;
import com.google.firebase.firestore.FieldValue;

import java.util.HashMap;
import java.util.Map;

public
class ModelProfile {
    public String uid;
    public String userName;
    public String dpUrl;
    public String cUid;
    public String department;
    public String aMid;
    public String iUid;
    public String country;
    public String email;
    public String pushToken;
    public String almaGradYear;
    public String supervisor;
    /**
     * Declared as Object; neither map method sends its value, each puts a server-timestamp
     * placeholder in its place.
     */
    public Object lastUsedTime;
    /**
     * Boxed Integers stay null when a document lacks the field, and both maps write that null as
     * it is.
     */
    public Integer profileViewCount;
    public Integer likeCount ;
    public Integer followCount;
    public String representative;

    /**
     * Firebase needs this empty constructor to build a ModelProfile from each document before
     * setting its fields.
     */
    public ModelProfile() {
    }

    /**
     * Parameter order differs from field order, e.g. country comes before cUid here, so callers
     * must follow the signature and not the field list.
     */
    public ModelProfile(
            String uid, String userName, String dpUrl, String country, String cUid,
            String department, String aMid, String iUid, String email,
            String pushToken, String almaGradYear, String supervisor,
            Object lastUsedTime, Integer profileViewCount, Integer likeCount,
            Integer followCount, String representative){
        this.uid = uid;
        this.userName = userName;
        this.dpUrl = dpUrl;
        this.cUid = cUid;
        this.department = department;
        this.aMid = aMid;
        this.iUid = iUid;
        this.country = country;
        this.email = email;
        this.pushToken = pushToken;
            this.almaGradYear = almaGradYear;
            this.supervisor = supervisor;
            this.lastUsedTime = lastUsedTime;
            this.profileViewCount = profileViewCount;
            this.likeCount = likeCount;
            this.followCount = followCount;
            this.representative = representative;
    }

    @Exclude
    public Map<String,Object> toMap(){
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("userName", userName);
        result.put("dpUrl", dpUrl);
        result.put("cUid", cUid);
        result.put("department", department);
        result.put("country", country);
        result.put("aMid",aMid);
        result.put("iUid",iUid);
        result.put("email", email);
        result.put("pushToken", pushToken);
        result.put("almaGradYear", almaGradYear);
        result.put("supervisor", supervisor);
        // Realtime Database placeholder: the server writes its own time, so the field's current
        // value is ignored.
        result.put("lastUsedTime", ServerValue.TIMESTAMP);
        result.put("profileViewCount",profileViewCount);
        result.put("likeCount", likeCount);
        result.put("followCount", followCount);
        result.put("representative",representative);
        return  result;
    }

    @Exclude
    public Map<String,Object> toMapFireStore(){
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("userName", userName);
        result.put("dpUrl", dpUrl);
        result.put("cUid", cUid);
        result.put("department", department);
        result.put("country", country);
        result.put("aMid",aMid);
        result.put("iUid",iUid);
        result.put("email", email);
        result.put("pushToken", pushToken);
        result.put("almaGradYear", almaGradYear);
        result.put("supervisor", supervisor);
        // Firestore's placeholder, replaced by the server's time when the write is committed.
        result.put("lastUsedTime", FieldValue.serverTimestamp());
        result.put("profileViewCount",profileViewCount);
        result.put("likeCount", likeCount);
        result.put("followCount", followCount);
        result.put("representative",representative);
        return  result;
    }
}
