/*
 * Wraps one private SharedPreferences file in static helpers for the login session and single user
 * values. The constructor fills the shared static pref and editor, so it must run once before any
 * static method, which otherwise fails on a null field. Every write goes through apply(), which
 * commits asynchronously.
 */
package com.velrilix.ipsum;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSessionManager {

    /**
     * Static, so the context of the most recently constructed instance is shared by all callers.
     */
    static Context _context;
    static SharedPreferences pref ;
    static SharedPreferences.Editor editor ;

    public UserSessionManager(Context context){
        this._context = context;
        pref = _context.getSharedPreferences("GradLifePref",Context.MODE_PRIVATE);
        editor =  pref.edit();
    }

    //--------------------------------------login session---------------------------------------------
    public static void createUserLoginSession(String email, String uid)
    {
        editor.putBoolean("IsUserLoggedIn" , true);
        editor.putString("email" , email);
        editor.putString("uid" , uid);
        editor.apply();

    }

    public static void saveUserData(String key, Integer value)
    {
        editor.putInt(key, value);
        editor.apply();
    }
    public static void saveUserData(String key, String value)
    {
        editor.putString(key,value);
        editor.apply();
    }

    public static void saveUserData(String key, Boolean value)
    {
        editor.putBoolean(key,value);
        editor.apply();
    }

    /**
     * Missing values default to the empty string, except "dp_url", which defaults to null.
     */
    public static String getUserDetailString(String key)
    {
        if (key.equals("dp_url"))
            return pref.getString(key,null);
        return pref.getString(key,"");
    }

    /**
     * A missing flag reads as false, and below a missing integer reads as 0.
     */
    public static Boolean getUserDetailBoolean(String key)
    {
        return pref.getBoolean(key,false);
    }

    public static Integer getUserDetailInteger(String key)
    {
        return pref.getInt(key, 0);
    }



    /**
     * Afterwards IsUserLoggedIn reads back as false, its default, until createUserLoginSession
     * runs again.
     */
    public static void logoutUserSP(){

        // Clearing all data from Shared Preferences
        editor.clear();
        editor.apply();

    }


}
