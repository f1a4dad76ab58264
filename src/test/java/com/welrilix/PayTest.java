/*
 * Walks whole payments through the app under Robolectric. A logged-in user picks a dashboard tile,
 * fills the service screen, reaches OrderSummaryActivity, accepts the terms and lands in
 * PGActivity; gateway() then plays its WebView through to TxnSummaryActivity. The helpers chain in
 * that order: order() or rechargeSummary(), then pay(), then gateway(), each returning the next
 * screen. When paid is true, gateway() first marks the order on ServerStandIn. The My Orders
 * helpers open the list from a MainActivity, and repeated() checks the screen that Repeat leads
 * to.
 */
package com.welrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrilix.dashboard.Dashboard;
import com.welrilix.dashboard.Electricity;
import com.welrilix.dashboard.MainActivity;
import com.welrilix.dashboard.MobileFragment;
import com.welrilix.navigation.MyOrdersActivity;
import com.welrilix.navigation.SupportActivity;
import com.welrilix.stub.ServerStandIn;
import com.welrilix.transact.OrderSummaryActivity;
import com.welrilix.transact.PGActivity;
import com.welrilix.transact.TxnSummaryActivity;
import com.welrilix.utilites.Const_ID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Order summary and Pay, the payment screen, the transaction summary and My Orders. */
@RunWith(RobolectricTestRunner.class)
public class PayTest extends AppTestCase {

    @After
    public void noRepeatLeftOver() {
        Const_ID.backFlag = false; // Repeat sets it; other screens read it
    }

    @Test
    public void orderSummaryNeedsTheTermsThenARechargeGetsItsOrderNumberAndOpensPayment() {
        // An amount typed as 50 is shown as 50.00 on the summary.
        OrderSummaryActivity os = rechargeSummary("mob_rechg", "Airtel", "9820012345", "50");
        View v = os.getWindow().getDecorView();
        assertEquals("Mobile Airtel 9820012345 50.00", text(v, R.id.lblServiceType) + " " + text(v, R.id.lblOperator)
                + " " + text(v, R.id.lblMobileNo) + " " + text(v, R.id.lblAmount));

        // Tapping Pay before the terms box is ticked shows the Terms message and stays on the
        // summary.
        os.findViewById(R.id.btnPay).performClick();
        assertEquals(os.getString(R.string.Terms), text(v, R.id.lblMsg));
        assertEquals(View.VISIBLE, v.findViewById(R.id.lblMsg).getVisibility());

        // pay() ticks the terms and taps Pay again, which this time opens PGActivity.
        PGActivity pg = pay(os);
        Intent in = pg.getIntent();
        assertTrue(in.getStringExtra("orderno").startsWith("WX"));
        // serv is 1 for this mobile recharge; other services are not checked here.
        assertEquals(1, in.getIntExtra("serv", 0));
        assertEquals("50.00", in.getStringExtra("netamount"));
        WebView web = (WebView) pg.findViewById(R.id.wvPg);
        // The WebView's first load is PostPayment.ashx under BaseUrl, and the order number is also
        // sent in the ono header.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(os.getString(R.string.BaseUrl) + "PostPayment.ashx?q="));
        assertEquals(in.getStringExtra("orderno"), shadowOf(web).getLastAdditionalHttpHeaders().get("ono"));
    }

    @Test
    public void aPaidRechargeGoesThroughTransactionsToTheSuccessfulSummary() throws Exception {
        PGActivity pg = pay(rechargeSummary("mob_rechg", "Airtel", "9820012345", "150"));
        String orderNo = pg.getIntent().getStringExtra("orderno");
        // gateway(pg, true) marks the order paid and follows the payment form back into the app.
        TxnSummaryActivity ts = gateway(pg, true);
        View v = ts.getWindow().getDecorView();
        assertEquals(ts.getString(R.string.TxnSuccess), text(v, R.id.lblTxnStatus));
        assertTrue(((TextView) v.findViewById(R.id.lblTxnStatus)).getCurrentTextColor() != red(ts));
        assertEquals("Mobile", text(v, R.id.lblServiceType));
        assertEquals(orderNo, text(v, R.id.lblTxnRefId));
        // The three amounts satisfy 140.00 + 10.00 = 150.00, the total charged.
        assertEquals("Rs. 150.00 Rs. 140.00 Rs. 10.00", text(v, R.id.lblAmount) + " " + text(v, R.id.lblRechAmount)
                + " " + text(v, R.id.lblGatewayAmount));
        assertEquals(View.VISIBLE, v.findViewById(R.id.lnlytTxnAmt).getVisibility());

        // Re-recharge finishes the summary, and the next MainActivity must show Dashboard.
        v.findViewById(R.id.btnReRecharge).performClick();
        assertTrue(ts.isFinishing());
        repeated(Dashboard.class);
    }

    @Test
    public void aPaidMobileBillShowsItsAmount() throws Exception {
        // A paid mobile bill shows the amount and recharge-amount rows but no gateway charge row.
        View v = gateway(pay(rechargeSummary("mob_bill", "Vodafone", "9811122233", "499")), true).getWindow().getDecorView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.lnlytTxnAmt).getVisibility());
        assertEquals("Rs. 499.00", text(v, R.id.lblAmount));
        assertEquals(View.VISIBLE, v.findViewById(R.id.lnlytRechAmt).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.lnlytGatewayCharge).getVisibility());
    }

    @Test
    public void anUnansweredPhoneStatePromptStillShowsTheOrderAndLoadsThePayment() {
        logIn("asha.rao@example.com", "asha1234");
        // With the permission denied, the app's request is recorded as a started activity with the
        // REQUEST_PERMISSIONS action, and the test never answers it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        OrderSummaryActivity os = order("mob_rechg", "Airtel", "9820012345", "50");
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.getAction());
        assertEquals("50.00", text(os.getWindow().getDecorView(), R.id.lblAmount));
        WebView web = (WebView) pay(os).findViewById(R.id.wvPg);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(os.getString(R.string.BaseUrl) + "PostPayment.ashx?q="));
    }

    @Test
    public void upLeavesASecondPaymentAfterTheFirstReachedTheGatewaysReturn() throws Exception {
        // The first payment is cancelled, so the gateway's return into the app has been reached
        // once before the second PGActivity opens.
        gateway(pay(rechargeSummary("mob_rechg", "Airtel", "9820012345", "50")), false);
        PGActivity pg = pay(rechargeSummary("mob_rechg", "Airtel", "9820012345", "60"));
        // The up (home) item must still finish the second payment screen.
        shadowOf(pg).clickMenuItem(android.R.id.home);
        assertTrue(pg.isFinishing());
    }

    @Test
    public void anUnpaidBillGivesTheUnsuccessfulSummary() throws Exception {
        logIn("asha.rao@example.com", "asha1234");
        View screen = openTile(openDashboard(), "landline").getView();
        select(screen.findViewById(R.id.spnlandlineOperator), "BSNL");
        select(screen.findViewById(R.id.spnlandlineService), "Individual");
        ((TextView) screen.findViewById(R.id.txtphoneNo)).setText("02226543210");
        ((TextView) screen.findViewById(R.id.txtaccount)).setText("4400112233");
        // The phone number is typed with a leading 0; further down the summary shows it as
        // 2226543210.
        screen.findViewById(R.id.btnlandlineProceed).performClick();
        PGActivity pg = pay(next(OrderSummaryActivity.class));
        // The account number travels as billingunit, and choosing Individual sends
        // processing_cycle LLI.
        assertEquals("4400112233", pg.getIntent().getStringExtra("billingunit"));
        assertEquals("LLI", pg.getIntent().getStringExtra("processing_cycle"));

        TxnSummaryActivity ts = gateway(pg, false);
        // A cancelled payment still passes promoAmount 0.00 to the summary.
        assertEquals("0.00", ts.getIntent().getStringExtra("promoAmount"));
        View v = ts.getWindow().getDecorView();
        assertEquals(ts.getString(R.string.TxnUnsuccess), text(v, R.id.lblTxnStatus));
        assertEquals(red(ts), ((TextView) v.findViewById(R.id.lblTxnStatus)).getCurrentTextColor());
        assertEquals("Landline Payment", text(v, R.id.lblServiceType));
        assertEquals("Consumer No.", text(v, R.id.lblRechNo1));
        assertEquals("2226543210", text(v, R.id.lblRechNo));
        // Unlike the paid mobile bill, this failed landline payment shows the gateway charge row.
        assertEquals(View.VISIBLE, v.findViewById(R.id.lnlytGatewayCharge).getVisibility());

        // My Orders on the failed summary must open MyOrdersActivity.
        v.findViewById(R.id.btnMyOrders).performClick();
        next(MyOrdersActivity.class);
    }

    @Test
    public void iglAsksForRs10ThenPaysTheBillStraightThroughTheGateway() throws Exception {
        logIn("asha.rao@example.com", "asha1234");
        View screen = openTile(openDashboard(), "gas").getView();
        select(screen.findViewById(R.id.spngasOperator), "IGL");
        ((TextView) screen.findViewById(R.id.txtcustNo)).setText("5000123456");
        screen.findViewById(R.id.btngasProceed).performClick();
        OrderSummaryActivity os = next(OrderSummaryActivity.class);
        ((android.widget.CheckBox) os.findViewById(R.id.chkTerms)).setChecked(true);
        TextView amount = (TextView) os.findViewById(R.id.lblAmount);
        // Blank, a lone dot and 9.50 are each refused on Pay with the Rs.10 minimum error on the
        // amount field. getError returns a CharSequence, hence String.valueOf.
        for (String typed : new String[]{"", ".", "9.50"}) {
            amount.setText(typed);
            os.findViewById(R.id.btnPay).performClick();
            assertEquals("Enter Minimum Rs.10", String.valueOf(amount.getError()));
        }
        // 500 × 0.02 = 10.00, so 510.00 is charged. The amount extra keeps the typed 500 while
        // netamount is formatted.
        amount.setText("500");
        assertEquals("Rs. 10.00", text(os.getWindow().getDecorView(), R.id.txtServChargeAmt));
        PGActivity pg = pay(os);
        assertEquals("500", pg.getIntent().getStringExtra("amount"));
        assertEquals("510.00", pg.getIntent().getStringExtra("netamount"));

        View v = gateway(pg, true).getWindow().getDecorView();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.TxnSuccess), text(v, R.id.lblTxnStatus));
        assertEquals("Gas Payment", text(v, R.id.lblServiceType));
        // The summary shows the 510.00 paid and the 10.00 gateway line.
        assertEquals("Rs. 510.00", text(v, R.id.lblRechAmount));
        assertEquals("Rs. 10.00", text(v, R.id.lblGatewayAmount));
    }

    @Test
    public void myOrdersListsNewestFirstAndRepeatsOrQueriesAnOrder() {
        // The recharge goes only as far as PGActivity and the electricity bill only to its
        // summary. Both still appear in My Orders, the bill first because it is newer.
        PGActivity pg = pay(rechargeSummary("mob_rechg", "Idea", "9833344455", "75"));
        String rechargeNo = pg.getIntent().getStringExtra("orderno");
        MainActivity main = openDashboard();
        View screen = openTile(main, "ele").getView();
        select(screen.findViewById(R.id.spneleOperator), "BEST");
        ((TextView) screen.findViewById(R.id.txtConNo)).setText("1234567890");
        screen.findViewById(R.id.btnProceed).performClick();
        next(OrderSummaryActivity.class);

        ListView list = orders(main);
        View bill = list.getAdapter().getView(0, null, list);
        View recharge = list.getAdapter().getView(1, null, list);
        assertEquals("Electricity Bill Pay", text(bill, R.id.lblService));
        assertEquals("BEST", text(bill, R.id.lblOperator));
        // No amount was typed for electricity; the row shows 1250.00.
        assertEquals("1250.00", text(bill, R.id.lblAmount));
        assertEquals(rechargeNo, text(recharge, R.id.lblOrderNo));
        assertEquals("Mobile", text(recharge, R.id.lblService));
        assertEquals("9833344455", text(recharge, R.id.lblMobileNo));
        assertEquals(View.GONE, recharge.findViewById(R.id.lyPromo).getVisibility());

        // Repeat refills the mobile screen, with the amount back as the 75 typed.
        recharge.findViewById(R.id.btnRepeat).performClick();
        View mobile = repeated(MobileFragment.class);
        assertEquals("Idea", ((Spinner) mobile.findViewById(R.id.spnOperator)).getSelectedItem().toString());
        assertEquals("9833344455", text(mobile, R.id.txtMobileNo));
        assertEquals("75", text(mobile, R.id.txtAmount));

        bill.findViewById(R.id.btnRepeat).performClick();
        View ele = repeated(Electricity.class);
        assertEquals("BEST", ((Spinner) ele.findViewById(R.id.spneleOperator)).getSelectedItem().toString());
        assertEquals("1234567890", text(ele, R.id.txtConNo));

        // A fresh My Orders screen is opened before querying, and row 1 is still the recharge.
        list = orders(main);
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnQuery).performClick();
        SupportActivity support = next(SupportActivity.class);
        // Query opens SupportActivity with the recharge's order number filled in.
        assertEquals(rechargeNo, text(support.getWindow().getDecorView(), R.id.txtOrderNo));
    }

    // ---- helpers ----

    static int red(android.content.Context c) {
        // getColor with a null theme reads the colour resource directly; callers compare the
        // status text colour against it.
        return c.getResources().getColor(R.color.TxnStatusUnsuccessRed, null);
    }

    static ListView orders(MainActivity main) {
        // The orders item in the navigation opens My Orders. The list's adapter is set some time
        // after the screen starts, so the helper waits for it.
        main.findViewById(R.id.navOrders).performClick();
        ListView list = (ListView) next(MyOrdersActivity.class).findViewById(R.id.lvOrders);
        await(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Requires the next started activity to be MainActivity, with a fragment of exactly this class
     * in R.id.main (a subclass fails), and returns that fragment's view so the refilled fields can
     * be read.
     */
    static View repeated(Class<? extends Fragment> screen) {
        MainActivity main = next(MainActivity.class);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main);
        assertEquals(screen, shown.getClass());
        return shown.getView();
    }

    /**
     * Matches items by toString and selects the first match, then idles the main looper so the
     * selection listener runs before the caller goes on. A missing item fails with AssertionError.
     */
    static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    /**
     * Logs in first, because a logged-out Proceed leads to login rather than the summary.
     */
    static OrderSummaryActivity rechargeSummary(String tile, String operator, String number, String amount) {
        logIn("asha.rao@example.com", "asha1234");
        return order(tile, operator, number, amount);
    }

    /**
     * Only for tiles whose screen has spnOperator, txtMobileNo, txtAmount and btnProceed; the data
     * card, gas and landline screens use other ids.
     */
    static OrderSummaryActivity order(String tile, String operator, String number, String amount) {
        MainActivity main = openDashboard();
        View screen = openTile(main, tile).getView();
        select(screen.findViewById(R.id.spnOperator), operator);
        ((TextView) screen.findViewById(R.id.txtMobileNo)).setText(number);
        ((TextView) screen.findViewById(R.id.txtAmount)).setText(amount);
        screen.findViewById(R.id.btnProceed).performClick();
        return next(OrderSummaryActivity.class);
    }

    /**
     * Ticking the terms box first lets Pay go through to PGActivity.
     */
    static PGActivity pay(OrderSummaryActivity os) {
        ((android.widget.CheckBox) os.findViewById(R.id.chkTerms)).setChecked(true);
        os.findViewById(R.id.btnPay).performClick();
        return next(PGActivity.class);
    }

    /**
     * The gateway's part: Pay (paid) or Cancel on its page leads back to GetPayment.ashx, which the
     * app's WebViewClient sees; Cancel passes through the cancel page.
     */
    static TxnSummaryActivity gateway(PGActivity pg, boolean paid) throws Exception {
        WebView web = (WebView) pg.findViewById(R.id.wvPg);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String postUrl = shadowOf(web).getLastLoadedUrl();
        // Only a paid run marks the order, and it does so before any page is fetched.
        if (paid) ServerStandIn.markPaid(pg.getIntent().getStringExtra("orderno"));
        // Robolectric's WebView loads nothing itself, so the client's page callbacks are fired by
        // hand around each fetch.
        client.onPageStarted(web, postUrl, null);
        String page = fetch(postUrl);
        client.onPageFinished(web, postUrl);
        // A paid run reads the form's action and its ono value, which must sit on one line because
        // . does not match newlines here, and returns by a GET with ?ono=. A cancelled run takes
        // the Cancel link's href.
        Matcher m = Pattern.compile(paid ? "action=\"([^\"]+)\".*name=\"ono\" value=\"([^\"]+)\"" : "href=\"([^\"]+)\">Cancel").matcher(page);
        assertTrue(page, m.find());
        String back = paid ? m.group(1) + "?ono=" + m.group(2) : m.group(1);
        // Each URL the client does not take over is fetched as a browser would fetch it, and its
        // refresh url= target becomes the next URL. The loop ends when the client takes a URL over
        // or when a page has no refresh.
        while (!client.shouldOverrideUrlLoading(web, back)) {
            client.onPageStarted(web, back, null);
            page = fetch(back);
            client.onPageFinished(web, back);
            m = Pattern.compile("url=([^\"]+)\"").matcher(page);
            if (!m.find()) break;
            back = m.group(1);
        }
        // The client's takeover is expected to have started the transaction summary.
        return next(TxnSummaryActivity.class);
    }

    static String fetch(String url) throws Exception {
        // Reads the whole response into memory and decodes it as UTF-8 whatever charset the page
        // declares; try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
