/*
 * Drives the electricity, gas and landline bill screens through the dashboard, filling fields and
 * picking spinner entries, then follows the activities the app starts: the order summary when
 * logged in, or LoginActivity first when logged out. The field checks are data rows run by
 * checkRows, which taps proceed and compares the message label with the expected text; an empty
 * expectation means the checks passed and the order went to LoginActivity. The last test writes
 * MyPref directly, to check the order summary's service charge, total and due date for each
 * service. Each call to screen opens a fresh MainActivity.
 */
package com.welrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrilix.dashboard.Electricity;
import com.welrilix.dashboard.Landline;
import com.welrilix.dashboard.MainActivity;
import com.welrilix.navigation.LoginActivity;
import com.welrilix.transact.OrderSummaryActivity;
import com.welrilix.transact.PGActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Electricity, gas and landline bills up to the order summary. */
@RunWith(RobolectricTestRunner.class)
public class BillsTest extends AppTestCase {

    /**
     * The hint each bill screen shows when the number entered has no bill, expected in
     * numberWithoutBillShowsTheHint.
     */
    static final String NO_BILL = "Data entered seems incorrect. Please check and try again.";

    /** Opens the tile's screen and returns its view. */
    static View screen(String tile) {
        // Builds a new MainActivity on every call, so screens opened in one test share no field
        // values or messages.
        return openTile(openDashboard(), tile).getView();
    }

    /** Picks a spinner entry by its label, as a tap in the drop-down would. */
    static void pick(View root, int spinner, String label) {
        // Matches entries by the exact toString of each item; if none matches, the selection stays
        // where it was. Idling afterwards lets any selection listener run before fields are
        // filled.
        Spinner s = (Spinner) root.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).toString().equals(label)) s.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void fill(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The message label's text while it shows, else "". */
    static String shown(View root, int id) {
        TextView t = (TextView) root.findViewById(id);
        // A hidden label counts as empty even if it still holds text from an earlier try, so a
        // stale message is not read as a new one.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** Taps the button and waits until the label shows something or another screen is started. */
    static String proceed(View root, int button, int label) {
        root.findViewById(button).performClick();
        // Waits for either outcome, since a failed check shows the label while a passed one starts
        // another activity; peek leaves the started intent queued for the caller to take. await
        // fails the test after 15 seconds.
        await(() -> !shown(root, label).isEmpty()
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Returns "" when an activity was started and the label stayed hidden, which checkRows
        // reads as a pass.
        return shown(root, label);
    }

    /** Asserts the order summary's bill rows: service, operator, number, amount, due date, charge, total. */
    static void assertSummary(OrderSummaryActivity os, String... rows) {
        // rows are positional: the first six are compared exactly, and the seventh is matched only
        // against the end of the pay-amount label, after "Rs. ".
        View v = os.getWindow().getDecorView();
        int[] ids = {R.id.lblServiceType, R.id.lblOperator, R.id.lblMobileNo, R.id.lblAmount, R.id.lblduedate,
                R.id.txtServChargeAmt};
        for (int i = 0; i < ids.length; i++) assertEquals(rows[i], text(v, ids[i]));
        assertTrue(text(v, R.id.lblPayAmount).endsWith("Rs. " + rows[6]));
    }

    /**
     * Unlike logIn, this fills the LoginActivity that the app itself started, so the extras the
     * bill screen put in that intent decide where the app goes next.
     */
    static void logInFrom(LoginActivity login) {
        type(login, R.id.txtEmail, "asha.rao@example.com");
        type(login, R.id.txtPassword, "asha1234");
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void electricityBillReachesTheOrderSummary() {
        // Logging in first sends the proceed tap straight to the order summary instead of
        // LoginActivity.
        logIn("asha.rao@example.com", "asha1234");
        View v = screen("ele");
        pick(v, R.id.spneleOperator, "MSEDCL");
        fill(v, R.id.txtConNo, "170012345678");
        fill(v, R.id.txtbillunit, "4521");
        fill(v, R.id.txtcycle, "5");
        v.findViewById(R.id.btnProceed).performClick();
        // The charge 16.85 is 2% of 842.50, and the total 859.35 is their sum; the gas and
        // landline tests below follow the same pattern (645.00 + 12.90, 799.00 + 15.98).
        assertSummary(next(OrderSummaryActivity.class), "Electricity Payment", "MSEDCL", "170012345678",
                "842.50", "20-12-2026", "Rs. 16.85", "859.35");
    }

    @Test
    public void gasBillReachesTheOrderSummary() {
        logIn("asha.rao@example.com", "asha1234");
        View v = screen("gas");
        pick(v, R.id.spngasOperator, "MGL");
        fill(v, R.id.txtcustNo, "210000012345");
        fill(v, R.id.txtbillgrp, "A1");
        v.findViewById(R.id.btngasProceed).performClick();
        assertSummary(next(OrderSummaryActivity.class), "Gas Payment", "MGL", "210000012345",
                "645.00", "22-12-2026", "Rs. 12.90", "657.90");
    }

    @Test
    public void landlineBillReachesTheOrderSummary() {
        logIn("asha.rao@example.com", "asha1234");
        View v = screen("landline");
        pick(v, R.id.spnlandlineOperator, "BSNL");
        fill(v, R.id.txtphoneNo, "02226543210");
        fill(v, R.id.txtaccount, "1234567890");
        pick(v, R.id.spnlandlineService, "Corporate");
        v.findViewById(R.id.btnlandlineProceed).performClick();
        // The phone number is typed with a leading zero, "02226543210", but is expected on the
        // summary as "2226543210".
        assertSummary(next(OrderSummaryActivity.class), "Landline Payment", "BSNL", "2226543210",
                "799.00", "18-12-2026", "Rs. 15.98", "814.98");
    }

    /** Logged out: the screen hands the order to LoginActivity, whose own chain reaches the summary. */
    @Test
    public void billLoggedOutGoesOnThroughLogin() {
        // Nobody is logged in here, so proceeding hands the order to LoginActivity, and after
        // login the app itself starts the summary with the same rows as the logged-in gas test.
        View v = screen("gas");
        pick(v, R.id.spngasOperator, "MGL");
        fill(v, R.id.txtcustNo, "210000012345");
        fill(v, R.id.txtbillgrp, "A1");
        v.findViewById(R.id.btngasProceed).performClick();
        logInFrom(next(LoginActivity.class));
        OrderSummaryActivity os = next(OrderSummaryActivity.class);
        assertSummary(os, "Gas Payment", "MGL", "210000012345", "645.00", "22-12-2026", "Rs. 12.90", "657.90");

        // the bill session of the check and the biller group go on with the payment
        ((CheckBox) os.findViewById(R.id.chkTerms)).setChecked(true);
        // The pay tap must start PGActivity with a session id beginning "BS" and a billing unit
        // equal to the biller group typed on the gas screen, "A1".
        os.findViewById(R.id.btnPay).performClick();
        Intent pg = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PGActivity.class.getName(), pg.getComponent().getClassName());
        assertTrue(pg.getStringExtra("ftlsession").startsWith("BS"));
        assertEquals("A1", pg.getStringExtra("billingunit"));
    }

    /** A number with no bill shows each screen's hint, logged in and back from LoginActivity's chain. */
    @Test
    public void numberWithoutBillShowsTheHint() {
        // Logged out, BEST with a 10-digit number passes the field checks (as its row in
        // electricityFieldChecks shows), so the order goes to LoginActivity before any bill
        // lookup.
        View v = screen("ele");
        pick(v, R.id.spneleOperator, "BEST");
        fill(v, R.id.txtConNo, "1234567899");
        v.findViewById(R.id.btnProceed).performClick();
        logInFrom(next(LoginActivity.class));
        // After login the app starts MainActivity again with the Electricity screen in the
        // container, showing the hint and still holding the consumer number typed before login.
        MainActivity main = next(MainActivity.class);
        Electricity back = (Electricity) main.getSupportFragmentManager().findFragmentById(R.id.main);
        assertNotNull(back);
        assertEquals(NO_BILL, shown(back.getView(), R.id.lbleleMsg));
        assertEquals("1234567899", text(back.getView(), R.id.txtConNo));

        // The next three screens are checked while still logged in from that chain, so proceed
        // stops on the hint label rather than on a started activity.
        v = screen("ele");
        pick(v, R.id.spneleOperator, "BSES Yamuna");
        fill(v, R.id.txtConNo, "123456780");
        assertEquals(NO_BILL, proceed(v, R.id.btnProceed, R.id.lbleleMsg));

        v = screen("gas");
        pick(v, R.id.spngasOperator, "IGL");
        fill(v, R.id.txtcustNo, "5000123457");
        assertEquals(NO_BILL, proceed(v, R.id.btngasProceed, R.id.lblMsg));
        // After a no-bill answer the button must be enabled again for another try.
        assertTrue(v.findViewById(R.id.btngasProceed).isEnabled());

        v = screen("landline");
        pick(v, R.id.spnlandlineOperator, "BSNL");
        fill(v, R.id.txtphoneNo, "02226543211");
        fill(v, R.id.txtaccount, "1234567890");
        assertEquals(NO_BILL, proceed(v, R.id.btnlandlineProceed, R.id.lblLandlineMsg));

        // Clearing the MyAuth preferences makes the next proceed go through LoginActivity again.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyAuth", 0).edit().clear().commit();
        v = screen("landline");
        pick(v, R.id.spnlandlineOperator, "BSNL");
        pick(v, R.id.spnlandlineService, "Individual");
        fill(v, R.id.txtphoneNo, "02226543211");
        fill(v, R.id.txtaccount, "1234567890");
        v.findViewById(R.id.btnlandlineProceed).performClick();
        LoginActivity login = next(LoginActivity.class);
        // Landline starts LoginActivity once, so nothing else waits behind it
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        logInFrom(login);
        View landline = ((Landline) next(MainActivity.class).getSupportFragmentManager().findFragmentById(R.id.main)).getView();
        assertEquals(NO_BILL, shown(landline, R.id.lblLandlineMsg));
        // Back from login, the landline screen keeps the chosen service "Individual" and shows the
        // phone number without its leading zero.
        assertEquals("Individual", ((Spinner) landline.findViewById(R.id.spnlandlineService)).getSelectedItem().toString());
        assertEquals("2226543211", text(landline, R.id.txtphoneNo));
    }

    /**
     * Runs rows of {operator, then field id and text pairs, expected message} on one screen, logged
     * out; "" expects the checks to pass, which hands the order to LoginActivity, started once.
     */
    static void checkRows(View v, int spinner, int button, int label, Object[][] rows) {
        // All rows reuse the same screen in order, so a field filled by an earlier row keeps its
        // text unless a later row writes it again; only the operator is picked anew on each row.
        for (Object[] row : rows) {
            pick(v, spinner, (String) row[0]);
            // After the operator come pairs: an Integer is a text field id filled with the next
            // string, and an Object[] holding one id is a spinner picked by the next string. The
            // loop stops before the last element, the expected message. E.g. {"BEST", con, "",
            // msg} has length 4: i = 1 fills con with "", and i = 3 stops because 4 is not below
            // 4.
            for (int i = 1; i + 1 < row.length; i += 2) {
                if (row[i] instanceof Integer) fill(v, (Integer) row[i], (String) row[i + 1]);
                else pick(v, (Integer) ((Object[]) row[i])[0], (String) row[i + 1]);
            }
            String expected = (String) row[row.length - 1];
            // Labels a failure with the operator and the first field's text, or the operator twice
            // when the row has no fields: for {"Select Operator", msg}, 1 < 1 is false, so index 0
            // is used.
            String msg = (String) row[0] + " " + row[1 < row.length - 1 ? 2 : 0];
            assertEquals(msg, expected, proceed(v, button, label));
            // getNextStartedActivity removes the intent from the queue, so a passing row's
            // LoginActivity start is taken here. The null check just after proves it was started
            // only once and leaves nothing queued for the next row.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(msg, expected.isEmpty(), started != null
                    && started.getComponent().getClassName().equals(LoginActivity.class.getName()));
            assertNull(msg, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            // A failed check must leave the button enabled for the next row's tap.
            if (!expected.isEmpty()) assertTrue(msg, v.findViewById(button).isEnabled());
        }
    }

    @Test
    public void electricityFieldChecks() {
        int con = R.id.txtConNo, bu = R.id.txtbillunit, pc = R.id.txtcycle;
        String ten = "Consumer Number Should be 10 digit";
        // Rows mostly come in pairs per operator, a failing input and then a passing one, e.g.
        // BEST with 9 digits gets the 10-digit message and with 10 digits passes. The Torrent
        // Power rows pick the city spinner through the Object[] form.
        checkRows(screen("ele"), R.id.spneleOperator, R.id.btnProceed, R.id.lbleleMsg, new Object[][]{
                {"Select Operator", "Please select an operator."},
                {"BEST", con, "", "Consumer Number Should not be Empty"},
                {"BEST", con, "123456789", ten},
                {"BEST", con, "1234567890", ""},
                {"MSEDCL", con, "170012345678", pc, "", "Processing Cycle Should not be Empty"},
                {"MSEDCL", con, "170012345678", pc, "5", bu, "", "This field is mandatory"},
                {"MSEDCL", con, "17001234567", pc, "5", bu, "4521", "Consumer Number Should be 12 digit"},
                {"MSEDCL", con, "170012345678", pc, "5", bu, "452", "Billing Unit Number Should be 4 digit"},
                {"MSEDCL", con, "170012345678", pc, "5", bu, "4521", ""},
                {"Reliance Energy", con, "12345678", bu, "12", "Consumer Number Should be 9 digit"},
                {"Reliance Energy", con, "123456789", bu, "1", "bill unit Should be 2 digit"},
                {"Reliance Energy", con, "123456789", bu, "12", ""},
                {"BSES Rajdhani", con, "12345678", "Consumer Number Should be 9 digit"},
                {"BSES Rajdhani", con, "123456789", ""},
                {"BSES Yamuna", con, "12345678", "Consumer Number Should be 9 digit"},
                {"BSES Yamuna", con, "123456789", ""},
                {"SPDCTL", con, "12345678", "Consumer Number Should be less than 9 digit"},
                {"SPDCTL", con, "123456789", ""},
                {"APSPDC LTD", con, "12345678", "Consumer Number Should be 9 digit"},
                {"APSPDC LTD", con, "1234567890123", ""},
                {"CESC (Calcutta Electricity Supply Ltd)", con, "1234567890", "Consumer Number Should be 11 digit"},
                {"CESC (Calcutta Electricity Supply Ltd)", con, "12345678901", ""},
                {"NDPL (North Delhi Power Limited)", con, "123456789012", "Consumer Number Should be 11 digit"},
                {"NDPL (North Delhi Power Limited)", con, "12345678901", ""},
                {"Rajasthan Vidyut Vitran Nigam Limited", con, "12345678901", "Consumer Number Should be 12 digit"},
                {"Rajasthan Vidyut Vitran Nigam Limited", con, "123456789012", ""},
                {"BESCOM", con, "123456789", ten},
                {"BESCOM", con, "1234567890", ""},
                {"CPDCL (Chhattisgarh State Electricity Board)", con, "123456789", ten},
                {"CPDCL (Chhattisgarh State Electricity Board)", con, "1234567890", ""},
                {"MP Madhya Kshetra VV Bhopal", con, "123456789", ten},
                {"MP Madhya Kshetra VV Bhopal", con, "1234567890", ""},
                {"MP Paschim Kshetra VV Co", con, "12345678901", ten},
                {"MP Paschim Kshetra VV Co", con, "1234567890", ""},
                {"NPCL (Noida Power Company Limited)", con, "123456789", ten},
                {"NPCL (Noida Power Company Limited)", con, "1234567890", ""},
                {"Torrent Power", con, "1234", new Object[]{R.id.spnCity}, "Select City", "Please select a city."},
                {"Torrent Power", con, "1234", new Object[]{R.id.spnCity}, "Surat", ""},
        });
    }

    @Test
    public void gasFieldChecks() {
        int con = R.id.txtcustNo, grp = R.id.txtbillgrp;
        // MGL rows fill both the consumer number and the biller group; IGL, Gujrat Gas and Adani
        // Gas rows fill only the number and keep the group text from the earlier rows.
        checkRows(screen("gas"), R.id.spngasOperator, R.id.btngasProceed, R.id.lblMsg, new Object[][]{
                {"Select Operator", "Please select an operator."},
                {"MGL", con, "", grp, "A1", "Please enter the consumer number."},
                {"MGL", con, "210000012345", grp, "", "Please Enter Biller Group !"},
                {"MGL", con, "21000001234", grp, "A1", "Consumer Number Should be 12 digit"},
                {"MGL", con, "210000012345", grp, "A1", ""},
                {"IGL", con, "50001234", "Consumer Number Should be proper"},
                {"IGL", con, "500012345", ""},
                {"Gujrat Gas", con, "12345678", "Service Number Should be 9 digit"},
                {"Gujrat Gas", con, "123456789", ""},
                {"Adani Gas", con, "123456789", "Customer ID Should be 10 digit"},
                {"Adani Gas", con, "1234567890", ""},
        });
    }

    @Test
    public void landlineFieldChecks() {
        int ph = R.id.txtphoneNo, acc = R.id.txtaccount;
        // Only BSNL is covered; the service spinner keeps whatever entry it shows when the screen
        // opens.
        checkRows(screen("landline"), R.id.spnlandlineOperator, R.id.btnlandlineProceed, R.id.lblLandlineMsg, new Object[][]{
                {"Select Operator", "Please select an operator."},
                {"BSNL", ph, "", acc, "1234567890", "Consumer Number Should not be Empty"},
                {"BSNL", ph, "02226543210", acc, "", "Processing Cycle Should not be Empty"},
                {"BSNL", ph, "02226543210", acc, "123456789", "Account Number Should be 10 digit"},
                {"BSNL", ph, "02226543210", acc, "1234567890", ""},
        });
    }

    /** Opens the order summary on a bill as the bill screens leave it in MyPref. */
    static View summary(String service, String operator, String amount, String dueDate) {
        // Writes the order as one "~"-joined string: service, operator, a fixed 12-digit number,
        // amount, the service again and "0", plus the due date, order number and biller. clear()
        // first drops keys from an earlier call, and commit writes synchronously before the
        // activity is built and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit().clear()
                .putString("order", service + "~" + operator + "~123456789012~" + amount + "~" + service + "~0")
                .putString("DueDate", dueDate).putString("strOrderno", "WX1").putString("biller", "04").commit();
        // Returns the decor view of a freshly built summary, so ids anywhere in its window can be
        // found.
        return Robolectric.buildActivity(OrderSummaryActivity.class).setup().get().getWindow().getDecorView();
    }

    static void assertCharge(View os, String charge, String total) {
        assertEquals("Rs. " + charge, text(os, R.id.txtServChargeAmt));
        // The charge must also be visible, not just hold the right text.
        assertEquals(View.VISIBLE, os.findViewById(R.id.txtServChargeAmt).getVisibility());
        // Passes the pay label's text as the assertion message, so a failure shows the whole
        // label.
        assertTrue(text(os, R.id.lblPayAmount), text(os, R.id.lblPayAmount).endsWith("Rs. " + total));
    }

    /** The 2% service charge and the due date as the order summary shows them for each bill service. */
    @Test
    public void billChargeAndDueDateOnTheOrderSummary() {
        // electricity rounds the charge (2.469 -> 2.47); "NA" hides the due date
        View os = summary("Electricity Payment", "MSEDCL", "123.45", "05Q+E01Q+E2027");
        // 2% of 123.45 is 2.469, shown as 2.47; 123.45 + 2.47 = 125.92.
        assertCharge(os, "2.47", "125.92");
        assertEquals("05-01-2027", text(os, R.id.lblduedate));
        os = summary("Electricity Payment", "MSEDCL", "123.45", "NA");
        assertEquals(View.GONE, os.findViewById(R.id.lblduedate).getVisibility());
        assertEquals(View.GONE, os.findViewById(R.id.txtdate).getVisibility());

        // gas truncates it (2.469 -> 2.46); a date without "Q" is shown as it came
        os = summary("Gas Payment", "MGL", "123.45", "05Q+E01Q+E2027");
        // 123.45 + 2.46 = 125.91; for 100 the charge is exactly 2, still shown with two places as
        // 2.00, and the total as 102.00.
        assertCharge(os, "2.46", "125.91");
        assertEquals("05-01-2027", text(os, R.id.lblduedate));
        os = summary("Gas Payment", "MGL", "100", "05/01/2027");
        assertCharge(os, "2.00", "102.00");
        assertEquals("05/01/2027", text(os, R.id.lblduedate));

        // IGL: the amount is typed on the summary, and the charge follows it; no due date
        os = summary("Gas Payment", "IGL", "1", "05Q+E01Q+E2027");
        assertEquals(View.GONE, os.findViewById(R.id.lblduedate).getVisibility());
        assertEquals("", text(os, R.id.lblAmount));
        fill(os, R.id.lblAmount, "512.75");
        // 2% of 512.75 is 10.255, expected as 10.25, so the gas truncation applies here too;
        // 512.75 + 10.25 = 523.00.
        assertCharge(os, "10.25", "523.00");

        // landline rounds to two places, then truncates (2.469 -> 2.47)
        os = summary("LandlinePayment", "BSNL", "123.45", "05Q+E01Q+E2027");
        assertCharge(os, "2.47", "125.92");
        assertEquals("05-01-2027", text(os, R.id.lblduedate));
        os = summary("LandlinePayment", "BSNL", "799", "05/01/2027");
        // 2% of 799 is 15.98 exactly, the same charge and total the landline test reaches through
        // the full flow.
        assertCharge(os, "15.98", "814.98");
        assertEquals("05/01/2027", text(os, R.id.lblduedate));
    }
}
