/*
 * Drives OrderSummaryActivity, TxnSummaryActivity and MyOrdersListAdapter under Robolectric with
 * hand-built inputs rather than a whole payment. summary() writes an order string and extra pairs
 * into MyPref and starts the summary, whose figures shows() compares. The status test passes its
 * inputs as Intent extras. The adapter tests feed rows built by row(), tap Repeat and check the
 * service screen that PayTest.repeated() finds in MainActivity. Const_ID.backFlag is static, so it
 * is cleared after every test.
 */
package com.welrilix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrilix.dashboard.DthFragment;
import com.welrilix.dashboard.Electricity;
import com.welrilix.dashboard.Gas;
import com.welrilix.dashboard.Landline;
import com.welrilix.dashboard.Mobile_bill_pay;
import com.welrilix.transact.MyOrdersListAdapter;
import com.welrilix.transact.OrderSummaryActivity;
import com.welrilix.transact.TxnSummaryActivity;
import com.welrilix.utilites.Const_ID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/** The rules under paying: summary arithmetic, the summary's status codes, the repeat prefill. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest extends AppTestCase {

    @After
    public void noRepeatLeftOver() {
        // A static value outlives the test, so anything this test's taps leave here would reach
        // whichever test the runner starts next.
        Const_ID.backFlag = false;
    }

    /** The order as the screens leave it in MyPref: order, then key/value pairs. */
    static View summary(String order, String... keys) {
        // clear() runs before the puts, so a promo or bill key from an earlier call cannot leak
        // into this order; mode 0 is MODE_PRIVATE.
        SharedPreferences.Editor ed = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit().clear();
        ed.putString("order", order);
        // keys alternates key and value, so an odd count makes keys[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keys.length; i += 2) ed.putString(keys[i], keys[i + 1]);
        // commit() writes synchronously, so the values are stored before setup() runs the
        // activity's lifecycle.
        ed.commit();
        // Returns the decor view so callers can look up any view id of the laid-out summary.
        return Robolectric.buildActivity(OrderSummaryActivity.class).setup().get().getWindow().getDecorView();
    }

    static void shows(View os, String amount, String charge, String pay) {
        // The amount is compared bare, while the charge label carries the Rs. prefix.
        assertEquals(amount, text(os, R.id.lblAmount));
        assertEquals("Rs. " + charge, text(os, R.id.txtServChargeAmt));
        String total = text(os, R.id.lblPayAmount);
        // The total label may hold text before the figure, so only the part from the last Rs.
        // onwards is compared, and the whole label serves as the failure message. A label without
        // Rs. makes lastIndexOf return -1, and substring then throws.
        assertEquals(total, "Rs. " + pay, total.substring(total.lastIndexOf("Rs. ")));
    }

    @Test
    public void orderSummaryChargesTwoPercentOnBillsAndDeductsRechargePromos() {
        // Extra MyPref pairs shared by the three bill orders below.
        String[] bill = {"strOrderno", "WX1", "biller", "03", "DueDate", "25Q+E12Q+E2026", "ftlsession", "BS1"};
        // A recharge with promoAmt 10 pays 199.00 - 10 = 189.00 and shows its promo row.
        View os = summary("Mobile~Airtel~9820012345~199~Topup~0.00", "promoCode", "AIR10", "promoAmt", "10", "promoMsg", "m");
        shows(os, "199.00", "0.00", "189.00");
        assertEquals(View.VISIBLE, os.findViewById(R.id.valpromo_amt).getVisibility());
        // A zero promo deducts nothing; promoMsg is shown in txtpromomsg instead.
        os = summary("Dth~Tata Sky~1122334455~350~Topup~0.00", "promoCode", "NEW", "promoAmt", "0", "promoMsg", "Offer soon");
        shows(os, "350.00", "0.00", "350.00");
        assertEquals("Offer soon", text(os, R.id.txtpromomsg));
        // For Bill Pay the promo is not applied. The full 500.00 is paid, the promo row is gone,
        // and the charge row shows 0.00 even though the order string ends in 5.00.
        os = summary("Bill Pay~Vodafone~9811122233~500~Topup~5.00", "promoCode", "VOD20", "promoAmt", "20");
        shows(os, "500.00", "0.00", "500.00");
        assertEquals(View.GONE, os.findViewById(R.id.valpromo_amt).getVisibility());
        // Bill orders add a 2% charge: 1234.56 × 0.02 = 24.6912, shown as 24.69, and 1234.56 +
        // 24.69 = 1259.25. The next two lines pin 2.46 on 123.45 and 6.67 on 333.33, so any change
        // in the screen's rounding fails here.
        shows(summary("Electricity Payment~BEST~1234567890~1234.56~Electricity Payment~0", bill), "1234.56", "24.69", "1259.25");
        shows(summary("Gas Payment~MGL~210000012345~123.45~GasPayment~0", bill), "123.45", "2.46", "125.91");
        shows(summary("LandlinePayment~BSNL~2226543210~333.33~LandlinePayment~0", bill), "333.33", "6.67", "340.00");

        // This gas order opens with an empty amount and totals of 0.00, even though its order
        // string carries 512.75.
        os = summary("Gas Payment~IGL~5000123456~512.75~GasPayment~0", bill);
        shows(os, "", "0.00", "0.00");
        ((TextView) os.findViewById(R.id.lblAmount)).setText("5");
        // The summary recalculates when lblAmount is edited. An amount of 5 still leaves charge
        // and total at 0.00.
        shows(os, "5", "0.00", "0.00");
        ((TextView) os.findViewById(R.id.lblAmount)).setText("250.50");
        // 250.50 × 0.02 = 5.01, and 250.50 + 5.01 = 255.51.
        shows(os, "250.50", "5.01", "255.51");
    }

    @Test
    public void aCommaLocaleStillTotalsTheOrder() {
        Locale saved = Locale.getDefault();
        // The German locale writes decimals with a comma. The expected figures keep the dot, so
        // the summary's parsing and formatting must not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            shows(summary("Dth~Tata Sky~1122334455~350~Topup~0.00", "promoCode", "TSKY25", "promoAmt", "25"), "350.00", "0.00", "325.00");
            shows(summary("Mobile~Airtel~9820012345~199~Topup~0.00", "promoCode", "AIR10", "promoAmt", "10"), "199.00", "0.00", "189.00");
            // A gas order with only DueDate NA among the bill keys still gets the 2% charge:
            // 123.45 gives 2.46 and 125.91.
            shows(summary("Gas Payment~MGL~210000012345~123.45~GasPayment~0", "DueDate", "NA"), "123.45", "2.46", "125.91");
        } finally {
            // Restoring the locale in finally keeps a failed assertion from leaving the comma
            // locale to later tests in the same JVM.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void txnSummaryShowsEachStatusCodeWithItsRowsAndColour() {
        Context c = RuntimeEnvironment.getApplication();
        String ok = c.getString(R.string.TxnSuccess), no = c.getString(R.string.TxnUnsuccess);
        String promo = c.getString(R.string.PromoOffer), refund = c.getString(R.string.AutoRefund);
        String reissue = c.getString(R.string.PromoReissueSuccess);
        int g = View.GONE, v = View.VISIBLE;
        // service type, status: message, red, amount row, message row, its text, paid row
        Object[][] cases = {
                {"Mobile", "1", ok, false, g, g, "", "Rs. 100.00"},
                {"Mobile", "2", ok, false, v, g, "", "Rs. 90.00"},
                {"Dth", "3", ok, false, g, v, promo, "Rs. 100.00"},
                {"Dth", "4", ok, false, v, v, promo, "Rs. 90.00"},
                {"Mobile", "5", no, true, g, v, refund, "Rs. 100.00"},
                {"Mobile", "6", no, true, g, g, "", "Rs. 100.00"},
                {"Mobile", "7", no, true, v, v, reissue, "Rs. 90.00"},
                {"Mobile", "8", no, true, v, g, "", "Rs. 90.00"},
                {"Mobile", "9", ok, false, v, g, "", "Rs. 90.00"},
                {"Mobile", "10", no, true, v, v, refund, "Rs. 90.00"},
                {"Mobile", "11", no, true, v, g, "", "Rs. 90.00"},
                {"Mobile", "0", no, true, g, g, "", "Rs. 100.00"},
                {"Mobile Bill Payment", "0", no, true, v, g, "", "Rs. 0"},
                {"Electricity Payment", "successful", ok, false, v, v, "", "Rs. 90.00"},
                {"Gas Payment", "unsuccessful", no, true, v, v, "", "Rs. 90.00"},
        };
        // Every case sends amount 100.00 and netamount 90.00, so the paid row shows which of the
        // two the screen chose. For each Mobile and Dth code it is 90.00 exactly when the amount
        // row is visible, and 100.00 when that row is hidden. Mobile Bill Payment with status 0
        // shows Rs. 0. Bill services send the words successful and unsuccessful instead of digits.
        // The status turns red in exactly the cases that show the unsuccessful message.
        for (Object[] k : cases) {
            Intent in = new Intent(c, TxnSummaryActivity.class).putExtra("servicetype", (String) k[0])
                    .putExtra("status", (String) k[1]).putExtra("amount", "100.00").putExtra("netamount", "90.00")
                    .putExtra("servicecharge", "0.00").putExtra("orderno", "WX9").putExtra("txndt", "01/01/2026 10:00:00");
            // Each case builds a fresh activity, so no view state carries over between cases.
            TxnSummaryActivity ts = Robolectric.buildActivity(TxnSummaryActivity.class, in).setup().get();
            View s = ts.getWindow().getDecorView();
            // at names the case in every failure message, for example "Mobile 7".
            String at = k[0] + " " + k[1];
            assertEquals(at, k[2], text(s, R.id.lblTxnStatus));
            // k[3] is a boolean: whether the status colour equals the red resource.
            assertEquals(at, k[3], ((TextView) s.findViewById(R.id.lblTxnStatus)).getCurrentTextColor() == PayTest.red(ts));
            assertEquals(at, k[4], s.findViewById(R.id.lnlytTxnAmt).getVisibility());
            assertEquals(at, k[5], s.findViewById(R.id.lnlytMsg).getVisibility());
            assertEquals(at, k[6], text(s, R.id.lblMsg));
            assertEquals(at, k[7], text(s, R.id.lblRechAmount));
        }
    }

    /**
     * Builds one My Orders row in the map form the adapter takes. The thirteen keys are fixed, and
     * date, order number WX7 and status Success are the same in every row; bu and pc become
     * billingunit and processingcycle.
     */
    static HashMap<String, String> row(String service, String operator, String number, String amount,
                                       String promo, String promoAmount, String pay, String charge, String bu, String pc) {
        String[] values = {"01/01/2026 10:00:00", service, "WX7", operator, "Success", number, amount, promo,
                promoAmount, pay, charge, bu, pc};
        String[] keys = {"date", "service", "orderno", "operator", "status", "mobileno", "amount", "promocode",
                "promoamount", "payamount", "servcharge", "billingunit", "processingcycle"};
        HashMap<String, String> map = new HashMap<>();
        // Keys and values are matched by index, so both arrays must keep the same order and
        // length.
        for (int i = 0; i < keys.length; i++) map.put(keys[i], values[i]);
        return map;
    }

    @Test
    public void aReusedOrderRowDropsTheEarlierOrdersServiceCharge() {
        ArrayList<HashMap<String, String>> orders = new ArrayList<>();
        // Row 0 has a 12.00 service charge and row 1 has none, so the view built for row 0 arrives
        // with its charge row visible.
        orders.add(row("Bill Pay", "Vodafone", "9811122233", "1200.00", "empty", "0.00", "1212.00", "12.00", "", ""));
        orders.add(row("Bill Pay", "Airtel", "9820012345", "300.00", "empty", "0.00", "300.00", "0.00", "", ""));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(host);
        MyOrdersListAdapter adapter = new MyOrdersListAdapter(orders, host);
        // Passing row 0's view as convertView makes the adapter rebind a recycled view, as
        // ListView does while scrolling. Row 1 must then hide the charge row that the earlier row
        // showed.
        View reused = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals(View.GONE, reused.findViewById(R.id.lyServCharge).getVisibility());
    }

    @Test
    public void repeatPrefillsEachServiceScreen() {
        ArrayList<HashMap<String, String>> orders = new ArrayList<>();
        orders.add(row("Bill Pay", "Vodafone", "9811122233", "1200.00", "empty", "0.00", "1212.00", "12.00", "", ""));
        orders.add(row("Dth", "Tata Sky", "1122334455", "350.00", "TSKY25", "25.00", "325.00", "0.00", "", ""));
        // The gas row's billingunit BG7 is expected back as the billing group, and the landline
        // row's billingunit and processingcycle LLI refill account and service.
        orders.add(row("Gas Bill Pay", "MGL", "210000012345", "645.00", "empty", "0.00", "657.90", "12.90", "BG7", ""));
        orders.add(row("Landline Bill Pay", "BSNL", "2226543210", "799.00", "empty", "0.00", "814.98", "15.98", "4400112233", "LLI"));
        orders.add(row("Electricity Bill Pay", "SPDCTL", "123456789", "980.00", "empty", "0.00", "999.60", "19.60", "", ""));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(host);
        MyOrdersListAdapter adapter = new MyOrdersListAdapter(orders, host);

        // With a null convertView, each getView call inflates a fresh row.
        View billPay = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, billPay.findViewById(R.id.lyServCharge).getVisibility());
        // The charge row shows servcharge as given; it matches 1212.00 - 1200.00.
        assertEquals("Rs. 12.00", text(billPay, R.id.servChargeAmt));
        assertEquals(View.GONE, billPay.findViewById(R.id.lyPromo).getVisibility());
        billPay.findViewById(R.id.btnRepeat).performClick();
        // repeated() requires the next MainActivity to show Mobile_bill_pay in R.id.main and
        // returns that screen's view.
        View s = PayTest.repeated(Mobile_bill_pay.class);
        assertEquals("Vodafone", ((Spinner) s.findViewById(R.id.spnOperator)).getSelectedItem().toString());
        assertEquals("9811122233", text(s, R.id.txtMobileNo));
        // This screen keeps the amount as 1200.00, while the DTH screen below gets 350 for 350.00.
        assertEquals("1200.00", text(s, R.id.txtAmount));

        View dth = adapter.getView(1, null, list);
        // The promo labels split the order: payamount 325.00 followed by " + ", and the promo
        // 25.00 in its own label, together the 350.00 ordered.
        assertEquals("325.00 + ", text(dth, R.id.lblPromoAmount));
        assertEquals("25.00", text(dth, R.id.lblPromoAmount1));
        dth.findViewById(R.id.btnRepeat).performClick();
        s = PayTest.repeated(DthFragment.class);
        assertEquals("Tata Sky", ((Spinner) s.findViewById(R.id.spnOperator)).getSelectedItem().toString());
        assertEquals("1122334455", text(s, R.id.txtMobileNo));
        // The DTH screen is refilled with amount, not payamount.
        assertEquals("350", text(s, R.id.txtAmount));

        adapter.getView(2, null, list).findViewById(R.id.btnRepeat).performClick();
        s = PayTest.repeated(Gas.class);
        assertEquals("MGL", ((Spinner) s.findViewById(R.id.spngasOperator)).getSelectedItem().toString());
        assertEquals("210000012345", text(s, R.id.txtcustNo));
        assertEquals("BG7", text(s, R.id.txtbillgrp));

        adapter.getView(3, null, list).findViewById(R.id.btnRepeat).performClick();
        s = PayTest.repeated(Landline.class);
        assertEquals("BSNL", ((Spinner) s.findViewById(R.id.spnlandlineOperator)).getSelectedItem().toString());
        // processingcycle LLI comes back as Individual on the service spinner.
        assertEquals("Individual", ((Spinner) s.findViewById(R.id.spnlandlineService)).getSelectedItem().toString());
        assertEquals("2226543210", text(s, R.id.txtphoneNo));
        assertEquals("4400112233", text(s, R.id.txtaccount));

        adapter.getView(4, null, list).findViewById(R.id.btnRepeat).performClick();
        s = PayTest.repeated(Electricity.class);
        assertEquals("SPDCTL", ((Spinner) s.findViewById(R.id.spneleOperator)).getSelectedItem().toString());
        // For electricity only the operator and the consumer number are checked.
        assertEquals("123456789", text(s, R.id.txtConNo));
    }
}
