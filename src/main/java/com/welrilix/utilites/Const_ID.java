package com.welrilix.utilites;

/**
 * Flags shared between screens while the app runs.
 */
public class Const_ID {

    /** Set when a repeat order opens a service screen, so the screen keeps the order's values. */
    public static boolean backFlag = false;

    /** Set once the dashboard has been shown; TermsActivity then keeps its up button. */
    public static boolean offer_flag = false;
}
