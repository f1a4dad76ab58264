/*
 * Takes mobile recharge, mobile bill pay, DTH and data card orders from their screens to
 * OrderSummaryActivity, or to the LoginActivity that comes first when no one is logged in.
 * proceed() fills a screen and taps Proceed, and summary() reads the resulting summary as one
 * string joined by "|". loginFor() checks the order the screen saved in MyPref and the login it
 * started; logInThere() completes that login so the saved order carries on. The field-check tests
 * call msg() repeatedly on one fragment, so each case starts from what the previous case left in
 * the fields.
 */
package com.welrilix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrilix.dashboard.DataCard;
import com.welrilix.dashboard.DthFragment;
import com.welrilix.dashboard.MainActivity;
import com.welrilix.navigation.LoginActivity;
import com.welrilix.transact.OrderSummaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

/** Mobile recharge, mobile bill pay, DTH and data card, from the dashboard or panel to the order summary. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends AppTestCase {

    /** Picks the operator, types the number and amount and taps Proceed, as a user would. */
    static void proceed(Fragment screen, String operator, int numberId, String number, String amount) {
        View v = screen.getView();
        Spinner spn = (Spinner) v.findViewById(R.id.spnOperator);
        // Every match is selected, with no break. An operator missing from the list leaves the
        // selection unchanged, so a misspelt name shows up only as a wrong message later.
        for (int i = 0; i < spn.getCount(); i++)
            if (spn.getItemAtPosition(i).toString().equals(operator)) spn.setSelection(i);
        // Idling lets the spinner's selection listener run before the fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) v.findViewById(numberId)).setText(number);
        ((TextView) v.findViewById(R.id.txtAmount)).setText(amount);
        v.findViewById(R.id.btnProceed).performClick();
        // Idling again runs anything the tap posted before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the order summary shows: service, operator, number, amount and promo code. */
    static String summary(OrderSummaryActivity os) {
        View v = os.getWindow().getDecorView();
        // An order without a promo code ends with an empty field after the last "|".
        return text(v, R.id.lblServiceType) + "|" + text(v, R.id.lblOperator) + "|" + text(v, R.id.lblMobileNo)
                + "|" + text(v, R.id.lblAmount) + "|" + text(v, R.id.valpromocode);
    }

    /** Checks that the screen kept this order in MyPref and started LoginActivity with isFromNav "0"; returns Login. */
    static LoginActivity loginFor(String order) {
        LoginActivity login = next(LoginActivity.class);
        assertEquals("0", login.getIntent().getStringExtra("isFromNav"));
        // The saved order here has five ~ fields. The last one depends on the screen and its
        // options: Topup, Special, Mobile or Dth in the cases below.
        assertEquals(order, login.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("order", ""));
        return login;
    }

    static void logInThere(LoginActivity login) {
        // Logs in on that same LoginActivity instead of through logIn(), so the flow continues
        // from the saved order.
        type(login, R.id.txtEmail, "asha.rao@example.com");
        type(login, R.id.txtPassword, "asha1234");
        login.findViewById(R.id.btnLogin).performClick();
    }

    static DataCard openDataCard(MainActivity main) {
        // The data card screen is reached from the navigation panel, which the home item opens.
        // The looper is idled so the fragment transaction has committed before R.id.main is read;
        // any other fragment there makes the cast throw ClassCastException.
        shadowOf(main).clickMenuItem(android.R.id.home);
        main.findViewById(R.id.navDataCard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DataCard) main.getSupportFragmentManager().findFragmentById(R.id.main);
    }

    /** Runs Proceed and returns the message shown. */
    static String msg(Fragment screen, String operator, int numberId, String number, String amount) {
        proceed(screen, operator, numberId, number, amount);
        // Reads lblMsg without checking its visibility.
        return text(screen.getView(), R.id.lblMsg);
    }

    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void mobileRechargeLoggedInReachesOrderSummary() {
        logIn("asha.rao@example.com", "asha1234");
        // Logged in, a recharge goes straight to the summary, with 150 shown as 150.00 and the
        // operator's promo code.
        proceed(openTile(openDashboard(), "mob_rechg"), "Airtel", R.id.txtMobileNo, "9820012345", "150");
        assertEquals("Mobile|Airtel|9820012345|150.00|AIR10", summary(next(OrderSummaryActivity.class)));
    }

    @Test
    public void mobileBillPayLoggedInReachesOrderSummary() {
        logIn("asha.rao@example.com", "asha1234");
        proceed(openTile(openDashboard(), "mob_bill"), "Vodafone", R.id.txtMobileNo, "9811122233", "499");
        // Bill pay shows Bill Pay as the service and no promo code.
        assertEquals("Bill Pay|Vodafone|9811122233|499.00|", summary(next(OrderSummaryActivity.class)));
    }

    @Test
    public void dthLoggedInReachesOrderSummary() {
        // A second user's login; the DTH order gets its own promo code.
        logIn("vikram.shah@example.com", "vikram99");
        proceed(openTile(openDashboard(), "dth"), "Dish TV", R.id.txtMobileNo, "3012345678", "250");
        assertEquals("Dth|Dish TV|3012345678|250.00|DISH15", summary(next(OrderSummaryActivity.class)));
    }

    @Test
    public void postpaidDataCardFromPanelLoggedInReachesOrderSummary() {
        logIn("asha.rao@example.com", "asha1234");
        DataCard card = openDataCard(openDashboard());
        // Postpaid makes the data card order a Bill Pay, while the prepaid default saves Mobile
        // with Topup, as dataCardChecksItsFields shows.
        card.getView().findViewById(R.id.radioPostpaid).performClick();
        proceed(card, "Idea", R.id.txtdataNo, "9898989898", "350");
        assertEquals("Bill Pay|Idea|9898989898|350.00|", summary(next(OrderSummaryActivity.class)));
    }

    @Test
    public void dataCardAnswerAfterTheDeviceTurnsDoesNotCrash() {
        logIn("asha.rao@example.com", "asha1234");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        DataCard card = openDataCard(main.get());
        CountDownLatch slow = new CountDownLatch(1); // the answer comes only after the turn
        // execute() runs AsyncTasks one at a time on SERIAL_EXECUTOR, so this blocking task holds
        // back any task queued after it until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { slow.await(); } catch (InterruptedException e) { } });
        proceed(card, "Airtel", R.id.txtdataNo, "9820012345", "99");
        // The waiting dialog shown while the answer is pending.
        Dialog wait = ShadowDialog.getLatestDialog();
        // recreate() rebuilds MainActivity as a rotation would, while the answer is still held
        // back.
        main.recreate();
        slow.countDown();
        // Passes if, once released, the late answer closes the dialog without throwing.
        await(() -> !wait.isShowing());
    }

    @Test
    public void dthLoggedOutKeepsTheOrderAndCarriesOnAfterLogin() {
        // Logged out: Proceed saves the order and opens login, and after logging in the same order
        // reaches the summary with its promo code.
        proceed(openTile(openDashboard(), "dth"), "Tata Sky", R.id.txtMobileNo, "1234567890", "350");
        logInThere(loginFor("Dth~Tata Sky~1234567890~350~Dth"));
        assertEquals("Dth|Tata Sky|1234567890|350.00|TSKY25", summary(next(OrderSummaryActivity.class)));
    }

    @Test
    public void unservedMobileOperatorLoggedInIsRefusedOnTheScreen() {
        logIn("asha.rao@example.com", "asha1234");
        Fragment mob = openTile(openDashboard(), "mob_rechg");
        proceed(mob, "Aircel", R.id.txtMobileNo, "9820012345", "150");
        // The refusal appears only after the request is answered, so the test waits for the
        // operator's name before comparing.
        await(() -> text(mob.getView(), R.id.lblMsg).contains("Aircel"));
        assertEquals("Sorry, Aircel is not served at present", text(mob.getView(), R.id.lblMsg));
    }

    @Test
    public void unservedDthOperatorLoggedOutComesBackToTheDthScreenWithTheRefusal() {
        // Logged out with an unserved operator. After login the app returns to MainActivity on the
        // DTH screen, and the refusal comes in a dialog rather than in lblMsg.
        proceed(openTile(openDashboard(), "dth"), "Reliance Digital TV", R.id.txtMobileNo, "1234567890", "350");
        logInThere(loginFor("Dth~Reliance Digital TV~1234567890~350~Dth"));
        MainActivity main = next(MainActivity.class);
        assertEquals(DthFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.main).getClass());
        assertEquals("Sorry, Reliance Digital TV is not served at present",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtDialogMsg));
    }

    @Test
    public void mobileRechargeChecksItsFields() {
        Fragment mob = openTile(openDashboard(), "mob_rechg");
        int no = R.id.txtMobileNo;
        // Each case leaves all but one field valid, so each message belongs to a single check.
        assertEquals(s(R.string.SelectOperator), msg(mob, "Select Operator", no, "9820012345", "50"));
        assertEquals(s(R.string.MobileNoReqd), msg(mob, "BSNL", no, "", "50"));
        assertEquals(s(R.string.InvalidMobileNo), msg(mob, "BSNL", no, "982001234", "50"));
        // Numbers starting with 0, 1 or 2 are refused, as is +91 followed by only eight digits.
        for (String bad : new String[]{"0982001234", "+919820012", "1982001234", "2982001234"})
            assertEquals(s(R.string.InvalidMobileNo), msg(mob, "BSNL", no, bad, "50"));
        assertEquals(s(R.string.AmountReqd), msg(mob, "BSNL", no, "9820012345", ""));
        assertEquals(s(R.string.InvalidAmount), msg(mob, "BSNL", no, "9820012345", "0"));
        // 0050 is not refused as zero.
        proceed(mob, "BSNL", no, "9820012345", "0050");
        assertEquals("50", text(mob.getView(), R.id.txtAmount)); // leading zeros go; Proceed again
        // With the Special option, the saved order ends in Special.
        mob.getView().findViewById(R.id.radSpecial).performClick();
        mob.getView().findViewById(R.id.btnProceed).performClick();
        // Still logged out, so this Proceed saves the order and opens login.
        loginFor("Mobile~BSNL~9820012345~50~Special");
    }

    /** The contacts app's provider, as the picker's answer reaches it: one phone number. */
    public static class Contacts extends ContentProvider {
        /**
         * Set by the test before each pick. Every query returns it as the only row, whatever URI,
         * projection or selection is passed.
         */
        static String number;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            c.addRow(new Object[]{number});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickedContactFillsTheMobileNumber() {
        // Registers Contacts under the contacts authority, so the data URI handed back below
        // resolves to it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity main = openDashboard();
        Fragment mob = openTile(main, "mob_rechg");
        // Each case gives the raw number, the expected field text and the expected message. +91,
        // spaces and dashes are stripped and a leading 0 is dropped. The nine-digit 98200 1234
        // leaves the previous number in the field and shows InvalidMobileNo.
        String[][] cases = {{"+91 98200-12345", "9820012345", ""}, {"09811122233", "9811122233", ""},
                {"98200 1234", "9811122233", s(R.string.InvalidMobileNo)}};
        for (String[] c : cases) {
            Contacts.number = c[0];
            mob.getView().findViewById(R.id.btnContact).performClick();
            // Contact starts a GET_CONTENT picker for a result, and receiveResult hands back one
            // phone data row.
            Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data/1")));
            assertEquals(c[1], text(mob.getView(), R.id.txtMobileNo));
            View lbl = mob.getView().findViewById(R.id.lblMsg);
            // A hidden message counts as empty.
            assertEquals(c[2], lbl.getVisibility() == View.VISIBLE ? text(mob.getView(), R.id.lblMsg) : "");
        }
    }

    @Test
    public void mobileBillPayChecksItsFields() {
        Fragment bill = openTile(openDashboard(), "mob_bill");
        int no = R.id.txtMobileNo;
        assertEquals(s(R.string.SelectOperator), msg(bill, "Select Operator", no, "9820012345", "50"));
        assertEquals(s(R.string.MobileNoReqd), msg(bill, "Airtel", no, "", "50"));
        assertEquals(s(R.string.InvalidMobileNo), msg(bill, "Airtel", no, "982001234", "50"));
        // Bill pay refuses too-short numbers; the 0, 1 and 2 prefixes are not tried here.
        assertEquals(s(R.string.InvalidMobileNo), msg(bill, "Airtel", no, "+919820012", "50"));
        assertEquals(s(R.string.AmountReqd), msg(bill, "Airtel", no, "9820012345", ""));
        assertEquals(s(R.string.InvalidAmount), msg(bill, "Airtel", no, "9820012345", "0"));
        // 0450 comes back as 450, and another Proceed is needed.
        proceed(bill, "Airtel", no, "9820012345", "0450");
        assertEquals("450", text(bill.getView(), R.id.txtAmount));
        bill.getView().findViewById(R.id.btnProceed).performClick();
        // Bill pay saves the order with service Bill Pay and last field Mobile.
        loginFor("Bill Pay~Airtel~9820012345~450~Mobile");
    }

    @Test
    public void dthChecksItsFields() {
        Fragment dth = openTile(openDashboard(), "dth");
        int no = R.id.txtMobileNo;
        assertEquals(s(R.string.SelectOperator), msg(dth, "Select Operator", no, "1234567890", "300"));
        // DTH asks for a consumer number instead of a mobile number, and these cases check only
        // that it is present.
        assertEquals(s(R.string.ConsumerNoReqd), msg(dth, "Sun Direct", no, "", "300"));
        assertEquals(s(R.string.AmountReqd), msg(dth, "Sun Direct", no, "1234567890", ""));
        assertEquals(s(R.string.InvalidAmount), msg(dth, "Sun Direct", no, "1234567890", "0"));
        proceed(dth, "Sun Direct", no, "1234567890", "0300");
        assertEquals("300", text(dth.getView(), R.id.txtAmount));
        dth.getView().findViewById(R.id.btnProceed).performClick();
        loginFor("Dth~Sun Direct~1234567890~300~Dth");
    }

    @Test
    public void dataCardChecksItsFields() {
        DataCard card = openDataCard(openDashboard());
        int no = R.id.txtdataNo;
        // the number is checked before the operator here
        assertEquals(s(R.string.MobileNoReqd), msg(card, "Select Operator", no, "", "50"));
        // With no operator chosen, a bad number is still reported first.
        assertEquals(s(R.string.InvalidMobileNo), msg(card, "Select Operator", no, "982001234", "50"));
        assertEquals(s(R.string.InvalidMobileNo), msg(card, "Select Operator", no, "2982001234", "50"));
        assertEquals(s(R.string.SelectOperator), msg(card, "Select Operator", no, "9820012345", "50"));
        assertEquals(s(R.string.AmountReqd), msg(card, "Airtel", no, "9820012345", ""));
        assertEquals(s(R.string.InvalidAmount), msg(card, "Airtel", no, "9820012345", "0"));
        // 099 comes back as 99.
        proceed(card, "Airtel", no, "9820012345", "099");
        assertEquals("99", text(card.getView(), R.id.txtAmount));
        card.getView().findViewById(R.id.btnProceed).performClick();
        // The prepaid data card saves a Mobile order ending in Topup.
        loginFor("Mobile~Airtel~9820012345~99~Topup");
    }
}
