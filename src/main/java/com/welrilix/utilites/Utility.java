package com.welrilix.utilites;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks shared by the screens: network availability and the character sets of form fields.
 */
public class Utility {

    /** True when there is an active network and it is connected. */
    public static boolean hasConnection(ConnectivityManager cm) {
        // Null when no network is active, which counts as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /** True when the text holds only letters and spaces. */
    public static boolean isAlphaSpace(String text) {
        // matches needs the whole text to fit, and + refuses empty text; only ASCII letters count.
        return text.matches("[a-zA-Z ]+");
    }

    /** True when the text holds only digits. */
    public static boolean isNumeric(String text) {
        return text.matches("[0-9]+");
    }

    /** True when the text holds only letters and digits. */
    public static boolean isAlphaNumeric(String text) {
        return text.matches("[a-zA-Z0-9]+");
    }
}
