/*
 * Drives the account screens under Robolectric the way a user reaches them: from the dashboard
 * panel, the profile, My Orders or the login screen. Static helpers read views through the
 * window's decor view, pick spinner items by label and tap action bar items by title; AccountTest
 * reuses fromPanel, item and tap. Tests that save a profile or change a password use the VIKRAM
 * account and put the password back at their end. Field checks feed one bad value per case to a
 * single screen and read lblMsg after each click.
 */
package com.welrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.welrilix.dashboard.MainActivity;
import com.welrilix.navigation.ChangePasswordActivity;
import com.welrilix.navigation.LoginActivity;
import com.welrilix.navigation.MyOrdersActivity;
import com.welrilix.navigation.ProfileActivity;
import com.welrilix.navigation.SupportActivity;
import com.welrilix.navigation.TermsActivity;
import com.welrilix.transact.OrderSummaryActivity;
import com.welrilix.transact.PGActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/** Profile, change password, support and terms, reached as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AppTestCase {

    // Profile and password tests change this customer's data; the other tests use asha.
    static final String VIKRAM = "vikram.shah@example.com";
    static final String ASHA = "asha.rao@example.com";

    /**
     * Clicks the panel entry with the given view id, hands the expected screen class to next and
     * returns what next gives back.
     */
    static <T extends Activity> T fromPanel(MainActivity main, int entry, Class<T> cls) {
        main.findViewById(entry).performClick();
        return next(cls);
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Every item is compared, so with two equal labels the last one is selected, and with no match
     * the selection stays as it was. Idling the main looper afterwards runs the queued tasks, so
     * selection listeners have run before the caller goes on.
     */
    static void select(Activity a, int spinnerId, String label) {
        Spinner spn = (Spinner) a.findViewById(spinnerId);
        for (int i = 0; i < spn.getCount(); i++)
            if (spn.getItemAtPosition(i).toString().equals(label)) spn.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An action bar item of the options menu, found by its title. */
    static MenuItem item(Activity a, String title) {
        Menu menu = shadowOf(a).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        // Failing here with the title names the missing item, instead of a NullPointerException
        // later on.
        throw new AssertionError("no menu item " + title);
    }

    /** A tap on an action bar item: the item's own click listener runs, as MenuBuilder calls it. */
    static void tap(MenuItem item) {
        ((MenuItemImpl) item).invoke();
    }

    /**
     * Joins first name, last name, mobile, selected state, city and e-mail with "|", so an empty
     * city shows as two bars in a row, as in "Gujarat||". A spinner with no selection would add
     * the text "null".
     */
    static String profile(ProfileActivity p) {
        return text(p, R.id.txtFirstName) + "|" + text(p, R.id.txtLastName) + "|" + text(p, R.id.txtMobile) + "|"
                + ((Spinner) p.findViewById(R.id.spnState)).getSelectedItem() + "|" + text(p, R.id.txtCity)
                + "|" + text(p, R.id.txtEmail);
    }

    /**
     * Checks view mode, then edit mode with its mobile checks, then a save and a fresh load from
     * the server.
     */
    @Test
    public void profileLoadsEditsSavesAndReloads() {
        logIn(VIKRAM, "vikram99");
        ProfileActivity p = fromPanel(openDashboard(), R.id.navProfile, ProfileActivity.class);
        await(() -> text(p, R.id.txtFirstName).length() > 0);
        assertEquals("Vikram|Shah|9811122233|Gujarat||" + VIKRAM, profile(p));
        assertFalse(p.findViewById(R.id.txtMobile).isEnabled());

        MenuItem edit = item(p, "Edit");
        // The first tap switches to edit mode and retitles the same item, so the edit reference
        // keeps working as the Save button.
        tap(edit);
        assertEquals("Save", edit.getTitle().toString());
        assertTrue(p.findViewById(R.id.txtMobile).isEnabled() && p.findViewById(R.id.spnState).isEnabled());
        // Each of the four numbers must be refused on the spot with InvalidMobileNo and leave the
        // screen in edit mode: one with a country prefix, one with a space, and two starting with
        // 1 or 2.
        for (String rejected : new String[]{"+919811122233", "98111 22233", "1811122233", "2811122233"}) {
            type(p, R.id.txtMobile, rejected);
            tap(edit);
            assertEquals(string(R.string.InvalidMobileNo), text(p, R.id.lblMsg));
            assertTrue(shown(p, R.id.lblMsg));
            assertEquals("Save", edit.getTitle().toString());
        }

        type(p, R.id.txtLastName, "Shahane");
        type(p, R.id.txtMobile, "9876543210");
        select(p, R.id.spnState, "Kerala");
        type(p, R.id.txtCity, "Pune");
        tap(edit);
        // The title going back to Edit marks the end of the save; only then is the mobile field
        // disabled again.
        await(() -> edit.getTitle().toString().equals("Edit"));
        assertFalse(p.findViewById(R.id.txtMobile).isEnabled());

        // The form is emptied so that only the reload can fill it again.
        for (int id : new int[]{R.id.txtFirstName, R.id.txtLastName, R.id.txtMobile, R.id.txtCity}) type(p, id, "");
        ((Spinner) p.findViewById(R.id.spnState)).setSelection(0);
        tap(item(p, "Refresh"));
        await(() -> text(p, R.id.txtFirstName).length() > 0);
        // Each edited value comes back from the server: the new last name and mobile, Kerala in
        // place of Gujarat and Pune as the city, with the e-mail unchanged.
        assertEquals("Vikram|Shahane|9876543210|Kerala|Pune|" + VIKRAM, profile(p));
    }

    static void changePassword(ChangePasswordActivity c, String old, String now, String again) {
        type(c, R.id.txtOldPwd, old);
        type(c, R.id.txtNewPwd, now);
        type(c, R.id.txtReTypeNewPwd, again);
        c.findViewById(R.id.btnSubmit).performClick();
    }

    @Test
    public void changePasswordFromProfile() {
        logIn(VIKRAM, "vikram99");
        ProfileActivity p = fromPanel(openDashboard(), R.id.navProfile, ProfileActivity.class);
        p.findViewById(R.id.btnEditPwd).performClick();
        ChangePasswordActivity c = next(ChangePasswordActivity.class);

        changePassword(c, "vikram00", "vikram77", "vikram77");
        // The old-password refusal is read only after the await, and the success text stays
        // hidden.
        await(() -> text(c, R.id.lblMsg).equals("Old password is incorrect"));
        assertFalse(shown(c, R.id.txtMsg));
        // a confirmation in other letter case is refused; the old password still holds below
        changePassword(c, "vikram99", "vikram77", "VIKRAM77");
        // No await is needed here: lblMsg already holds the mismatch message right after the
        // click, so this check happens on the screen before any request.
        assertEquals(string(R.string.RePwdMatch), text(c, R.id.lblMsg));

        changePassword(c, "vikram99", "vikram77", "vikram77");
        await(() -> shown(c, R.id.txtMsg));
        assertEquals("Your password has been changed", text(c, R.id.txtMsg));
        logIn(VIKRAM, "vikram77");

        // The old password back, for the tests that log in with it.
        ChangePasswordActivity again = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Success here, seen as txtMsg showing, is what lets the other VIKRAM tests log in with
        // vikram99 again.
        changePassword(again, "vikram77", "vikram99", "vikram99");
        await(() -> shown(again, R.id.txtMsg));
    }

    @Test
    public void changePasswordChecksEachField() {
        ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Each row holds the old password, the new one, the confirmation and the expected message,
        // in the screen's check order. Each row is valid up to the field it tests. A space-only
        // password counts as missing, a space inside one gets its own message, and a new password
        // equal to the old is refused last.
        String[][] cases = {
                {" ", "new1", "new1", string(R.string.OldPwdReqd)},
                {"o ld1", "new1", "new1", "Old password should not allow space"},
                {"old1", "", "", string(R.string.NewPwdReqd)},
                {"old1", "n ew1", "n ew1", "New password should not allow space"},
                {"old1", "new1", "", string(R.string.RePwdReqd)},
                {"old1", "new1", "n ew1", "Re-Enter password should not allow space"},
                {"old1", "new1", "new2", string(R.string.RePwdMatch)},
                {"old1", "old1", "old1", string(R.string.OldPwdMatch)},
        };
        for (String[] k : cases) {
            changePassword(c, k[0], k[1], k[2]);
            assertEquals(k[3], text(c, R.id.lblMsg));
            assertTrue(shown(c, R.id.lblMsg));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(c, R.id.txtMsg));
    }

    /**
     * A null order number leaves that field untouched, which the My Orders path needs because the
     * field arrives filled and disabled there.
     */
    static void query(SupportActivity s, String subject, String name, String contact, String orderNo, String feedback) {
        select(s, R.id.spnSubject, subject);
        type(s, R.id.txtFullName, name);
        type(s, R.id.txtContactNo, contact);
        if (orderNo != null) type(s, R.id.txtOrderNo, orderNo);
        type(s, R.id.txtFeedback, feedback);
        s.findViewById(R.id.btnSubmit).performClick();
    }

    static void assertTicket(SupportActivity s) {
        await(() -> shown(s, R.id.lblSuccessMsg));
        // The success text must end in a ticket number made of T and one or more digits, and both
        // the form and its submit button must be hidden.
        assertTrue(text(s, R.id.lblSuccessMsg).matches("Thank you, your query has been recorded\\. Ticket no\\. T\\d+"));
        assertFalse(shown(s, R.id.lnlyMain) || shown(s, R.id.btnSubmit));
    }

    @Test
    public void supportFromThePanel() {
        logIn(ASHA, "asha1234");
        SupportActivity s = fromPanel(openDashboard(), R.id.navSupport, SupportActivity.class);
        query(s, "General", "Asha Rao", "9820012345", "", "How do I see my recharge history?");
        assertTicket(s);
    }

    @Test
    public void supportFromMyOrdersQuery() {
        logIn(ASHA, "asha1234");
        MainActivity main = openDashboard();
        // Pays for a 50 Airtel recharge up to the payment gateway screen, so that My Orders has a
        // row to query.
        Fragment mob = openTile(main, "mob_rechg");
        select(main, R.id.spnOperator, "Airtel");
        type(main, R.id.txtMobileNo, "9820012345");
        type(main, R.id.txtAmount, "50");
        mob.getView().findViewById(R.id.btnProceed).performClick();
        OrderSummaryActivity os = next(OrderSummaryActivity.class);
        os.findViewById(R.id.chkTerms).performClick();
        os.findViewById(R.id.btnPay).performClick();
        next(PGActivity.class);

        MyOrdersActivity orders = fromPanel(openDashboard(), R.id.navOrders, MyOrdersActivity.class);
        ListView list = (ListView) orders.findViewById(R.id.lvOrders);
        await(() -> list.getAdapter() != null);
        // The first row is built straight from the adapter, so its Query button can be clicked
        // without laying out the list.
        View row = list.getAdapter().getView(0, null, list);
        String orderNo = text(row, R.id.lblOrderNo);
        row.findViewById(R.id.btnQuery).performClick();
        SupportActivity s = next(SupportActivity.class);
        // The order number travels from the row to the support form and is locked there.
        assertEquals(orderNo, text(s, R.id.txtOrderNo));
        assertFalse(s.findViewById(R.id.txtOrderNo).isEnabled());
        query(s, "Recharge Failed", "Asha Rao", "9820012345", null, "The recharge has not reached my phone.");
        assertTicket(s);
    }

    @Test
    public void supportChecksEachField() {
        SupportActivity s = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // Each row holds subject, name, contact, order number, feedback and the expected message,
        // in check order. "Asha R2" fails the name check on its digit, "98200-12345" the number
        // check on its dash and "WX-1" the order number check. The lowercase "wx100001" passes, so
        // its row reaches the feedback check.
        String[][] cases = {
                {"Select Subject", "Asha Rao", "9820012345", "WX100001", "Help", string(R.string.SubjectReqd)},
                {"Recharge Failed", " ", "9820012345", "WX100001", "Help", string(R.string.FullNameReqd)},
                {"Recharge Failed", "Asha R2", "9820012345", "WX100001", "Help", string(R.string.valid_name)},
                {"Recharge Failed", "Asha Rao", " ", "WX100001", "Help", string(R.string.ContactNoReqd)},
                {"Recharge Failed", "Asha Rao", "98200-12345", "WX100001", "Help", string(R.string.valid_number)},
                {"Recharge Failed", "Asha Rao", "9820012345", " ", "Help", string(R.string.OrderNoReqd)},
                {"Recharge Failed", "Asha Rao", "9820012345", "WX-1", "Help", string(R.string.valid_order_number)},
                {"Recharge Failed", "Asha Rao", "9820012345", "wx100001", " ", string(R.string.FeedbackReqd)},
                // a general query needs no order number
                {"General", "Asha Rao", "9820012345", "", " ", string(R.string.FeedbackReqd)},
        };
        for (String[] k : cases) {
            query(s, k[0], k[1], k[2], k[3], k[4]);
            assertEquals(k[5], text(s, R.id.lblMsg));
            assertTrue(shown(s, R.id.lblMsg));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(s, R.id.lblSuccessMsg));
    }

    /**
     * Checks that the WebView was asked to load TermsUrl and, through a real HTTP request, that
     * the page answers 200, so this test needs network access.
     */
    static void assertTermsShown(TermsActivity t) throws Exception {
        String url = string(R.string.TermsUrl);
        assertEquals(url, shadowOf((WebView) t.findViewById(R.id.wvTerms)).getLastLoadedUrl());
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void termsFromLoginAndFromThePanel() throws Exception {
        MainActivity main = openDashboard();
        LoginActivity login = fromPanel(main, R.id.navLogin, LoginActivity.class);
        login.findViewById(R.id.txtBtnTerms).performClick();
        TermsActivity t = next(TermsActivity.class);
        assertTermsShown(t);
        // Back from terms opened via login starts LoginActivity again with isFromNav "1", and no
        // further screen is started after it.
        t.onBackPressed();
        assertEquals("1", next(LoginActivity.class).getIntent().getStringExtra("isFromNav"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        t = fromPanel(main, R.id.navTerms, TermsActivity.class);
        assertTermsShown(t);
        // Terms opened from the panel lead back to the dashboard instead.
        t.onBackPressed();
        next(MainActivity.class);
    }
}
