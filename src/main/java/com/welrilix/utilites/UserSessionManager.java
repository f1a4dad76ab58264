package com.welrilix.utilites;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the login state in the "MyAuth" preferences, next to the cid/sid that LoginActivity stores.
 */
public class UserSessionManager {

    SharedPreferences pref;

    public UserSessionManager(Context context) {
        // Same file as the cid and sid that LoginActivity stores; another name would split the
        // login state from them.
        pref = context.getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
    }

    /** Marks the user as logged in with the given e-mail id. */
    public void createUserLoginSession(String email) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isLoggedIn", true);
        editor.putString("email", email);
        editor.apply();
    }

    public boolean isUserLoggedIn() {
        return pref.getBoolean("isLoggedIn", false);
    }

    /** Ends the stored login: the flag goes false and the customer and session ids are removed. */
    public void logoutUser() {
        // The e-mail id is kept; only the flag and the two ids change.
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isLoggedIn", false);
        editor.remove("cid");
        editor.remove("sid");
        editor.apply();
    }
}
