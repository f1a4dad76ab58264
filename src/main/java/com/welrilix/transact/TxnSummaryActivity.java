/*
 * Shows the outcome of one payment or recharge, built entirely in onCreate from string extras on
 * the launching Intent. The service type decides how rows are captioned. The status decides the
 * headline, its colour, an extra note and which amount rows are shown; it is a word for utility
 * bills and a numeric code otherwise. Several status codes overwrite netamount before the final
 * comparison of amount against netamount, and that comparison decides whether the gateway-amount
 * row shows a discount or the service charge. The two buttons and the back key each start another
 * screen and finish this one.
 */
package com.welrilix.transact;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrilix.R;
import com.welrilix.dashboard.MainActivity;
import com.welrilix.navigation.MyOrdersActivity;
import com.welrilix.utilites.UserSessionManager;

import java.util.Locale;

public class TxnSummaryActivity extends AppCompatActivity {

    /**
     * Set during construction, so it is the activity itself and serves as the Context for
     * resources, the session helper and the navigation Intents.
     */
    Context tsContext = this;

    UserSessionManager session;
    TextView lblTxnStatus, lblServiceType, lblTxnRefId, lblRechNo, lblOperator, lblAmount, lblRechAmount;
    TextView lblTxnDate, lblCons, lblMsg, lbltxnAmt1, lblGatewayAmount;
    /**
     * extraMsg is the secondary note placed in lblMsg. netamount is the amount actually charged,
     * and may be overwritten by the status handling before it is displayed and compared.
     */
    String extraMsg = "", netamount = "";
    /**
     * These defaults survive only when the Intent carries no extras bundle. servCharge starts at
     * "0" so the Mobile Bill Payment check has a number to parse.
     */
    String ServiceType = "", status = "", servCharge = "0";

    TextView txtGatewayAmount;
    String txndt = "", amount = "", operator = "", mobileno = "", message = "", orderno = "", prmAmt = "";

    Button btnReRecharge, btnMyOrders;
    LinearLayout lnlytTxnAmt, lnlytRechAmt, lnlytMsg, lnlytGatewayCharge;
    /**
     * Caption that replaces the transaction-amount label for utility and mobile bill payments.
     */
    String rAmount = "Bill Amount";
    /**
     * Filled only in the discount branch near the end of onCreate, as amount minus netamount.
     * Until then it holds the float default of zero.
     */
    float promoamt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.activity_txn_summary);

        // ---------------Set up action bar---------------------------
        Drawable d = ContextCompat.getDrawable(tsContext, R.mipmap.action);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setBackgroundDrawable(d);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setLogo(R.mipmap.logo_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Shows the up arrow. Only the back key is overridden, so the arrow gets no handling of
        // its own here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new UserSessionManager(tsContext);

        lblTxnStatus = (TextView) findViewById(R.id.lblTxnStatus);
        lblServiceType = (TextView) findViewById(R.id.lblServiceType);
        lblTxnRefId = (TextView) findViewById(R.id.lblTxnRefId);
        lblRechNo = (TextView) findViewById(R.id.lblRechNo);
        lblOperator = (TextView) findViewById(R.id.lblOperator);
        lblAmount = (TextView) findViewById(R.id.lblAmount);
        lbltxnAmt1 = (TextView) findViewById(R.id.lbltxnAmt1);
        // This label sits beside the number row. It is recaptioned "Consumer No." for utility
        // services.
        lblCons = (TextView) findViewById(R.id.lblRechNo1);
        lblTxnDate = (TextView) findViewById(R.id.lblTxnDate);
        lblMsg = (TextView) findViewById(R.id.lblMsg);
        lblRechAmount = (TextView) findViewById(R.id.lblRechAmount);
        lnlytTxnAmt = (LinearLayout) findViewById(R.id.lnlytTxnAmt);
        lnlytRechAmt = (LinearLayout) findViewById(R.id.lnlytRechAmt);
        lnlytMsg = (LinearLayout) findViewById(R.id.lnlytMsg);
        lnlytGatewayCharge = (LinearLayout) findViewById(R.id.lnlytGatewayCharge);
        lblGatewayAmount = (TextView) findViewById(R.id.lblGatewayAmount);
        // Caption of the gateway-amount row, which is renamed "Discount Amt." when a discount is
        // detected for non-bill services.
        txtGatewayAmount = (TextView) findViewById(R.id.lblGatewayCharge1);

        btnReRecharge = (Button) findViewById(R.id.btnReRecharge);
        btnMyOrders = (Button) findViewById(R.id.btnMyOrders);

        // -----------------Get Values from intent---------------------
        Bundle extras = getIntent().getExtras();
        // Each key is read with getString, so a missing key leaves its field null rather than at
        // the empty default.
        if (extras != null) {
            status = extras.getString("status");
            txndt = extras.getString("txndt");
            ServiceType = extras.getString("servicetype");
            amount = extras.getString("amount");
            netamount = extras.getString("netamount");
            operator = extras.getString("operator");
            mobileno = extras.getString("mobileno");
            orderno = extras.getString("orderno");
            prmAmt = extras.getString("promoAmount");
            servCharge = extras.getString("servicecharge");

        }

        // The names are matched ignoring case, and "LandlinePayment" is written without a space.
        // That spelling must match what the caller sends, because the check further down
        // renames it only afterwards, for display.
        if (ServiceType.equalsIgnoreCase("Electricity Payment") || ServiceType.equalsIgnoreCase("Gas Payment") || ServiceType.equalsIgnoreCase("LandlinePayment")) {
            // Utility bills are identified by a consumer number rather than a mobile number.
            String dispstr = "Consumer No.";
            // The row is always shown for these services. Its amount is set at the end, to "Rs.
            // 0.00" on a discount or to the service charge otherwise.
            lnlytGatewayCharge.setVisibility(View.VISIBLE);
            lblCons.setText(dispstr);
            lbltxnAmt1.setText(rAmount);

            // Utility services report status as the word "successful" (any case). Every other
            // value counts as a failure.
            if (status.equalsIgnoreCase("successful")) {
                message = getResources().getString(R.string.TxnSuccess);
            } else {
                message = getResources().getString(R.string.TxnUnsuccess);
                // On API 23 and above, the two-argument getColor resolves the colour against the
                // theme. Older devices use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed, null));
                } else {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed));
                }
            }

        } else if (ServiceType.equalsIgnoreCase("Mobile Bill Payment")) {
            // servCharge must parse as a number. For example, "5" is greater than 0, so the row
            // appears with "Rs. 5". Both "0" and "-1" hide it.
            if (Double.compare(Double.parseDouble(servCharge), 0) > 0) {
                lnlytGatewayCharge.setVisibility(View.VISIBLE);
                String str = "Rs. " + servCharge;
                lblGatewayAmount.setText(str);
            } else {
                // A charge of zero or less hides the gateway row.
                lnlytGatewayCharge.setVisibility(View.GONE);

            }

            lbltxnAmt1.setText(rAmount);

        } else {
            // This test uses netamount as received, before any status code below overwrites it.
            // For example, amount "100" with netamount "90" relabels the row as a discount.
            if (Float.parseFloat(amount) > Float.parseFloat(netamount)) {

                // promoamt has not been computed yet at this point, so this logs its current
                // value.
                Log.e("promoamt AMT", String.valueOf(promoamt));

                txtGatewayAmount.setText("Discount Amt.");
            }
        }

        // Repeats the utility status handling, so the headline and red colour are set whatever the
        // first block did.
        if (ServiceType.equalsIgnoreCase("Electricity Payment") || ServiceType.equalsIgnoreCase("Gas Payment") || ServiceType.equalsIgnoreCase("LandlinePayment")) {
            if (status.equalsIgnoreCase("successful")) {
                message = getResources().getString(R.string.TxnSuccess);
            } else {
                message = getResources().getString(R.string.TxnUnsuccess);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed, null));
                } else {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed));
                }
            }
        } else {

            // Codes 1, 3, 5 and 6 copy amount into netamount, so the discount check below finds no
            // discount and the hidden amount rows stay consistent. Codes 2, 4, 7 and 8 keep both
            // amounts visible.
            if (status.equalsIgnoreCase("1")) {
                message = getResources().getString(R.string.TxnSuccess);
                extraMsg = "";
                // Setting these equal makes the discount check below fall through to the
                // service-charge branch.
                netamount = amount;
                lbltxnAmt1.setVisibility(View.GONE);
                lblAmount.setVisibility(View.GONE);
                lnlytTxnAmt.setVisibility(View.GONE);
                lnlytMsg.setVisibility(View.GONE);
            } else if (status.equalsIgnoreCase("2")) {
                message = getResources().getString(R.string.TxnSuccess);
                extraMsg = "";
                lbltxnAmt1.setVisibility(View.VISIBLE);
                lblAmount.setVisibility(View.VISIBLE);
                lnlytTxnAmt.setVisibility(View.VISIBLE);
                lnlytMsg.setVisibility(View.GONE);
            } else if (status.equalsIgnoreCase("3")) {
                message = getResources().getString(R.string.TxnSuccess);
                extraMsg = getResources().getString(R.string.PromoOffer);
                netamount = amount;
                lbltxnAmt1.setVisibility(View.GONE);
                lblAmount.setVisibility(View.GONE);
                lnlytTxnAmt.setVisibility(View.GONE);
                lnlytMsg.setVisibility(View.VISIBLE);
            } else if (status.equalsIgnoreCase("4")) {
                message = getResources().getString(R.string.TxnSuccess);
                extraMsg = getResources().getString(R.string.PromoOffer);
                lbltxnAmt1.setVisibility(View.VISIBLE);
                lblAmount.setVisibility(View.VISIBLE);
                lnlytTxnAmt.setVisibility(View.VISIBLE);
                lnlytMsg.setVisibility(View.VISIBLE);
            } else if (status.equalsIgnoreCase("5")) {
                message = getResources().getString(R.string.TxnUnsuccess);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed, null));
                } else {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed));
                }
                extraMsg = getResources().getString(R.string.AutoRefund);
                netamount = amount;
                lbltxnAmt1.setVisibility(View.GONE);
                lblAmount.setVisibility(View.GONE);
                lnlytTxnAmt.setVisibility(View.GONE);
                lnlytMsg.setVisibility(View.VISIBLE);

            } else if (status.equalsIgnoreCase("6")) {
                message = getResources().getString(R.string.TxnUnsuccess);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed, null));
                } else {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed));
                }
                extraMsg = "";
                netamount = amount;
                lbltxnAmt1.setVisibility(View.GONE);
                lblAmount.setVisibility(View.GONE);
                lnlytTxnAmt.setVisibility(View.GONE);
                lnlytMsg.setVisibility(View.GONE);
            } else if (status.equalsIgnoreCase("7")) {
                message = getResources().getString(R.string.TxnUnsuccess);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed, null));
                } else {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed));
                }
                extraMsg = getResources().getString(R.string.PromoReissueSuccess);
                lbltxnAmt1.setVisibility(View.VISIBLE);
                lblAmount.setVisibility(View.VISIBLE);
                lnlytTxnAmt.setVisibility(View.VISIBLE);
                lnlytMsg.setVisibility(View.VISIBLE);
            } else if (status.equalsIgnoreCase("8")) {
                message = getResources().getString(R.string.TxnUnsuccess);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed, null));
                } else {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed));
                }
                extraMsg = "";
                lbltxnAmt1.setVisibility(View.VISIBLE);
                lblAmount.setVisibility(View.VISIBLE);
                lnlytTxnAmt.setVisibility(View.VISIBLE);
                lnlytMsg.setVisibility(View.GONE);
            } else if (status.equalsIgnoreCase("9")) {
                message = getResources().getString(R.string.TxnSuccess);
                extraMsg = "";
                lnlytMsg.setVisibility(View.GONE);
            } else if (status.equalsIgnoreCase("10")) {
                message = getResources().getString(R.string.TxnUnsuccess);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed, null));
                } else {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed));
                }
                extraMsg = getResources().getString(R.string.AutoRefund);
                lnlytMsg.setVisibility(View.VISIBLE);
            } else if (status.equalsIgnoreCase("11")) {
                message = getResources().getString(R.string.TxnUnsuccess);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed, null));
                } else {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed));
                }
                extraMsg = "";
                lnlytMsg.setVisibility(View.GONE);
            } else if (status.equalsIgnoreCase("0")) {
                message = getResources().getString(R.string.TxnUnsuccess);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed, null));
                } else {
                    lblTxnStatus.setTextColor(getResources().getColor(R.color.TxnStatusUnsuccessRed));
                }
                lnlytMsg.setVisibility(View.GONE);

                // A mobile bill payment keeps its amount rows and hides the gateway row.
                if (!ServiceType.equalsIgnoreCase("Mobile Bill Payment")) {
                    // Equalising here makes the final check show the service charge instead of a
                    // discount.
                    netamount = amount;
                    lbltxnAmt1.setVisibility(View.GONE);
                    lblAmount.setVisibility(View.GONE);
                    lnlytTxnAmt.setVisibility(View.GONE);
                } else {
                    // This hides the gateway row shown earlier for a positive service charge. Its
                    // text is also reset to zero.
                    lnlytGatewayCharge.setVisibility(View.GONE);
                    String gamt = "Rs. 0";
                    lblGatewayAmount.setText(gamt);
                    // A netamount of "0" is always less than a positive amount, so the discount
                    // check below takes the discount branch.
                    netamount = "0";
                }
            }

        }

        // Renamed only for display, after every raw-name comparison above. The display-name check
        // in the discount branch below relies on the spaced form.
        if (ServiceType.equalsIgnoreCase("LandlinePayment")) {

            ServiceType = "Landline Payment";
        }

        // Built after all status handling, so strRamt reflects any overwritten netamount. For
        // example, code 1 with amount "50" shows "Rs. 50" in both rows.
        String stramt = "Rs. " + amount, strRamt = "Rs. " + netamount;

        // message stays empty if the status matched none of the branches above.
        lblTxnStatus.setText(message);
        lblMsg.setText(extraMsg);
        // Shows the spaced "Landline Payment" form, since the rename has already run.
        lblServiceType.setText(ServiceType);
        lblTxnRefId.setText(orderno);
        lblRechNo.setText(mobileno);
        lblOperator.setText(operator);

        lblAmount.setText(stramt);
        lblRechAmount.setText(strRamt);
        lblTxnDate.setText(txndt);

        // Both values must parse as floats; Float.parseFloat throws NumberFormatException on text
        // such as an empty string.
        if (Float.parseFloat(amount) > Float.parseFloat(netamount)) {
            // For example, amount "100" and netamount "90" give 10.0. For code 0 on a mobile bill,
            // netamount "0" and amount "150" give 150.0.
            promoamt = Float.parseFloat(amount) - Float.parseFloat(netamount);
            Log.e("ServiceType my", ServiceType);
            // Utility services never show a discount figure. Landline is matched by its display
            // name because the rename has already happened.
            if (ServiceType.equalsIgnoreCase("Gas Payment") || ServiceType.equalsIgnoreCase("Electricity Payment")
                    || ServiceType.equalsIgnoreCase("Landline Payment")) {
                lblGatewayAmount.setText("Rs. 0.00");
            } else {

                // Locale.US keeps a period as the decimal separator whatever the device locale, so
                // 10.0 shows as "Rs. 10.00".
                lblGatewayAmount.setText("Rs. " + String.format(Locale.US, "%.2f", promoamt));

            }

        } else {
            // With no discount the row shows the raw service-charge string without formatting. For
            // example, "2.5" gives "Rs. 2.5".
            String str = "Rs. " + servCharge;
            lblGatewayAmount.setText(str);
        }

        btnReRecharge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task, with
                // everything else in the old task removed, so back cannot return to the payment
                // flow.
                Intent intent = new Intent(tsContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        btnMyOrders.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the orders list on top of the current task. This screen then finishes, so
                // back from the orders list does not return here.
                Intent intent = new Intent(tsContext, MyOrdersActivity.class);
                startActivity(intent);
                finish();

            }
        });
    }

    @Override
    public void onBackPressed() {

        // CLEAR_TOP with NEW_TASK brings an existing MainActivity forward and removes the
        // activities above it. The default back behaviour is never invoked.
        Intent i = new Intent(this, MainActivity.class);
        // set the new task and clear flags
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        // Finishing is needed because super.onBackPressed is not called, so this screen would
        // otherwise remain on the stack.
        finish();

    }
}
