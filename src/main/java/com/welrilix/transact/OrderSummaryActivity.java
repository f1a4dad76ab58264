/*
 * Shows the summary of a recharge or bill payment that was saved earlier as a "~"-joined order
 * string with promo values in shared preferences, works out the amount to pay for the chosen
 * service, and starts the payment when Pay is pressed. onCreate splits the order and picks one
 * service branch, which sets serv, formats amounts to two decimal places and, for electricity, gas
 * and landline, adds a 2% service charge. The Pay listener builds a masked request URL.
 * Electricity, gas and landline go straight to pgCall; every other service runs HttpAsyncTask to
 * get an order number. onPostExecute then either opens PGActivity or, when nothing is left to pay,
 * sends a second request to Transactions.ashx and opens TxnSummaryActivity with the result. The
 * fields url, orderno, payAmount and servCharge, and the flags isVerifyClick and isDirectTxn, are
 * shared by onCreate, the listeners and the task, and they tell onPostExecute which kind of
 * response it is handling.
 */
package com.welrilix.transact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welrilix.R;
import com.welrilix.dashboard.MainActivity;
import com.welrilix.utilites.CryptoProps;
import com.welrilix.utilites.CryptoUtil;
import com.welrilix.utilites.CustomDialog;
import com.welrilix.utilites.UserSessionManager;
import com.welrilix.utilites.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Almost all state sits in package-private fields so that the anonymous listeners, pgCall and the
 * inner HttpAsyncTask can read and overwrite the same values that onCreate prepared.
 */
public class OrderSummaryActivity extends AppCompatActivity {

    Button btnPay,btnVerify;
    CheckBox chkTerms,chkpromo;
    TextView lblOperator,txtPromoAmt,valpromo_amt,valpromocode,lbldueDate,txtdate,lblServiceType, lblMobileNo,lblPromoAmount,txtPromoCode,lblPayAmount,lblPromoError,lblMsg,txtServCharge,txtServChargeAmt,txtPromoMsg;

    /**
     * Holds the bill amount. It is read-only unless the gas operator is IGL, in which case the
     * user types the amount and a TextWatcher recomputes the charge and the total after every
     * edit.
     */
    EditText lblAmount;

    /**
     * Set only when the phone-state permission is already available in onCreate, or on older APIs.
     * While it stays null, identifier falls back to ANDROID_ID.
     */
    TelephonyManager tm;

    /**
     * The activity itself, used as the Context for intents, system services, the session manager
     * and the progress dialog.
     */
    Context osContext = this;

    /**
     * Created in HttpAsyncTask.onPreExecute and dismissed in onPostExecute, so it exists only
     * while a request is running.
     */
    ProgressDialog pDialog;

    UserSessionManager session;

    /**
     * url is written by the Pay listener, or by onPostExecute for the second request, before each
     * HttpAsyncTask run, and doInBackground reads it. orderno comes either from the order response
     * or from MyPref for electricity, gas and landline.
     */
    String url = "", sMsg = "",orderno="",strsession="";

    /**
     * The saved order split on "~", with fields in this order: service, operator, mobile number,
     * amount and operator product. The Pay listener reads index 2 again.
     */
    String[] sArray = null;

    /**
     * The customer and device values come from the MyAuth preferences. mobileno and amount come
     * from the order, version from the package info, and service is a label that the matching
     * branch sets.
     */
    String cName = "", email = "", ipaddress = "",cid = "",sid = "",mobileno = "",amount="", version="", service = "";

    String opproduct="";

    /**
     * Labels and settings loaded from string resources in onCreate. sService is compared with
     * sMobile, sDth, sBillPay, sElectric, sGas and sLandline to choose the branch.
     */
    String ExtSeparator = "",BaseUrl = "",sService = "", sMobile = "", sBillPay = "", sDth = "",sElectric="",sGas="",sLandline="",
            sTerms = "", sWait = "",sErrorOccurred="",sServiceUnavailable="",sPromoReqd="",sChkInternet="",slblPayAmountText="";

    /**
     * Biller details read from MyPref in the electricity, gas and landline branches; pgCall
     * forwards them to PGActivity.
     */
    String biller="", billingUnit="", procecingCycle="",DueDate="";

    /**
     * isVerifyClick sends onPostExecute to the promo-verification branch. isDirectTxn marks the
     * running request as the Transactions.ashx call made for a zero payable amount, not the
     * order-number call.
     */
    boolean isVerifyClick = false,isDirectTxn =false;


    String deviceInfo ="";

    Activity activity = null;

    // Amounts are formatted with a dot in every locale, because Double.parseDouble and the server
    // read them back.
    private static final DecimalFormatSymbols DOT = DecimalFormatSymbols.getInstance(Locale.US);

    /**
     * Cuts x to numberofDecimals places toward zero: ROUND_FLOOR for positive values and
     * ROUND_CEILING otherwise, so 12.349 gives 12.34 and -12.349 gives -12.34. Building the
     * BigDecimal from String.valueOf starts it from the double's shortest decimal text, for
     * example "0.1", not from the exact binary expansion. String.valueOf on the result keeps the
     * scale, so 179 becomes "179.00".
     */
    private static BigDecimal truncateDecimal(double x,int numberofDecimals)
    {
        // Zero takes the else path, and ROUND_CEILING on zero still gives 0.00.
        if ( x > 0) {
            return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_FLOOR);
        } else {
            return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_CEILING);
        }
    }


    /**
     * promo_code, promo_amount and promo_msg are loaded from MyPref. promoAmount is set only by a
     * promo-verification response and stays empty otherwise, which pgCall checks. servCharge
     * starts at "0" and only the electricity, gas and landline paths raise it.
     */
    String promo_amount = null,  promo_code = null,operator = "",payAmount="",promocode="",promoAmount="",identifier="",servCharge="0";
    String promo_msg=null;

    String sRequestError = "";


    /**
     * ReqTimeout is the connect and read timeout in milliseconds, taken from a string resource.
     * serv is the numeric service code sent to the server and to PGActivity; the branches in
     * onCreate set it to 1 through 6, and it stays 0 if no branch matches.
     */
    int ReqTimeout = 0,serv = 0;

    /**
     * Back goes to MainActivity in a fresh task. NEW_TASK together with CLEAR_TASK clears the
     * current task, so Back cannot return to this screen or to the ones before it.
     */
    @Override
    public void onBackPressed() {

        Intent i = new Intent(osContext, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        OrderSummaryActivity.this.finish();

    }

    /**
     * Reads the saved login and order data, fills the summary views, computes amount, payAmount
     * and servCharge for the matched service, and wires up the Pay button. All later callbacks
     * depend on the fields set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_summary);

        // Styles the action bar with the app background and logo and turns on the up arrow.
        // getSupportActionBar assumes the theme supplies an action bar.
        Drawable d=ContextCompat.getDrawable(osContext,R.mipmap.action);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setBackgroundDrawable(d);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setLogo(R.mipmap.logo_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // MyAuth holds the logged-in customer's ids and contact details. Each missing key is read
        // as an empty string, and those empty strings end up in the request payloads.
        SharedPreferences AuthPref = getApplicationContext().getSharedPreferences("MyAuth",Context.MODE_PRIVATE);
        cid = AuthPref.getString("cid", "");
        sid = AuthPref.getString("sid","");
        email = AuthPref.getString("email","");
        cName = AuthPref.getString("cname","");
        ipaddress = AuthPref.getString("ipaddress","");
        deviceInfo = AuthPref.getString("deviceinfo","");

        // On API 23 and above, the phone-state permission must be granted at runtime. If it is not
        // yet granted, the request is made and the setup below runs without a TelephonyManager, so
        // the identifier falls back to ANDROID_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadPhoneStatePermission = checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
            if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE},
                        REQUEST_CODE_ASK_PERMISSIONS);
            } else {
                tm = (TelephonyManager) osContext.getSystemService(TELEPHONY_SERVICE);
            }

        }else{
            tm = (TelephonyManager) osContext.getSystemService(TELEPHONY_SERVICE);
        }

        // getDeviceId can return null, for example on devices without telephony, so the check
        // below also handles that case.
        if (tm != null) {
            identifier = tm.getDeviceId();  //*** use for mobiles
        }


        // Covers a null TelephonyManager as well as a null or empty device id, so identifier is
        // never null when it is put into the direct-transaction payload.
        if (identifier== null || identifier.length()==0){
            identifier = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); //*** use for tablets
        }


        activity = this;

        // These resources have to be loaded before sService is compared below, because every
        // branch test and every message uses them.
        ExtSeparator = getResources().getString(R.string.ExtSeparator);
        BaseUrl = getResources().getString(R.string.BaseUrl);
        sMobile = getResources().getString(R.string.Mobile);
        sBillPay = getResources().getString(R.string.BillPay);
        sDth = getResources().getString(R.string.Dth);
        sElectric = getResources().getString(R.string.electric);
        sGas = getResources().getString(R.string.gas);
        sLandline = getResources().getString(R.string.landline_bill);
        sTerms = getResources().getString(R.string.Terms);
        sWait = getResources().getString(R.string.Wait);
        sPromoReqd = getResources().getString(R.string.PromoReqd);
        sServiceUnavailable = getResources().getString(R.string.ServiceUnavailable);
        sErrorOccurred = getResources().getString(R.string.ErrorOccurred);
        sChkInternet = getResources().getString(R.string.InternetConnectionLost);
        // Integer.parseInt throws NumberFormatException unless the Timeout resource is a plain
        // integer.
        ReqTimeout = Integer.parseInt(getResources().getString(R.string.Timeout));
        sRequestError = getResources().getString(R.string.request_error);
        orderno="";


        // Cleared so that the first response after creation is handled as an order-number
        // response.
        isDirectTxn =false;
        chkpromo=(CheckBox)findViewById(R.id.chkpromo);
        session = new UserSessionManager(osContext);
        lblServiceType = (TextView) findViewById(R.id.lblServiceType);
        lblOperator = (TextView) findViewById(R.id.lblOperator);
        lblMobileNo = (TextView) findViewById(R.id.lblMobileNo);
        lblAmount = (EditText) findViewById(R.id.lblAmount);
        txtPromoCode = (TextView) findViewById(R.id.txtPromoCode);
        txtPromoAmt = (TextView) findViewById(R.id.txtPromoAmt);
        lblPayAmount = (TextView) findViewById(R.id.lblPayAmount);
        lbldueDate= (TextView) findViewById(R.id.lblduedate);
        txtdate=(TextView)findViewById(R.id.txtdate);

        lblPromoError = (TextView) findViewById(R.id.lblPromoError);
        btnPay = (Button) findViewById(R.id.btnPay);
        lblMsg = (TextView) findViewById(R.id.lblMsg);
        txtServChargeAmt=(TextView)findViewById(R.id.txtServChargeAmt);
        txtServCharge=(TextView)findViewById(R.id.txtServCharge);
        valpromocode=(TextView)findViewById(R.id.valpromocode);
        valpromo_amt=(TextView)findViewById(R.id.valpromo_amt);
        txtPromoMsg=( TextView)findViewById(R.id.txtpromomsg);
        chkTerms=(CheckBox)findViewById(R.id.chkTerms);
        // The promo rows start hidden, and each service branch decides whether to show them.
        txtPromoCode.setVisibility(View.GONE);
        valpromocode.setVisibility(View.GONE);
        valpromo_amt.setVisibility(View.GONE);
        txtPromoAmt.setVisibility(View.GONE);
        lblPromoError.setVisibility(View.GONE);
        lblMsg.setVisibility(View.INVISIBLE);

        // The amount is read-only by default; only the IGL gas branch makes it editable again.
        lblAmount.setFocusable(false);
        lblAmount.setFocusableInTouchMode(false);
        lblAmount.setClickable(false);


        // Keeps the layout's original Pay label so that each recomputation appends a new "Rs."
        // amount instead of adding to the text shown before.
        slblPayAmountText=lblPayAmount.getText().toString();
        // MyPref holds the pending order. promoCode and promoAmt default to "0", which every
        // branch reads as "no promo".
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        String sOrder = pref.getString("order", ""); // getting String
        promo_code = pref.getString("promoCode", "0");
        promo_amount = pref.getString("promoAmt", "0");
        promo_msg=pref.getString("promoMsg","");
        Log.e("promo_msg ELKA ",promo_msg);
        // The order needs at least five "~" fields, or the index reads below throw
        // ArrayIndexOutOfBoundsException. For example, "A~B~C~199~D" gives service A, operator B,
        // number C, amount 199 and product D.
        sArray = sOrder.split("~");
        sService = sArray[0]; //Service
        // Landline gets a fixed display label; every other service shows its name exactly as
        // stored.
        if (sService.equalsIgnoreCase(sLandline)) {
            lblServiceType.setText("Landline Payment");
        }else
            lblServiceType.setText(sService);

        operator = sArray[1];  //Operator
        mobileno = sArray[2]; //Mobile No
        amount = sArray[3];
        opproduct=sArray[4];

        Log.e("SSERVICE TOVE",sService );

        // Before any branch runs, servCharge is reset to "0" and shown as "Rs. 0.00"; only the
        // electricity, gas and landline paths change it.
        servCharge = "0";
        double serValue = Double.parseDouble(servCharge);
        // Multiplying by 100, rounding and dividing by 100.0 rounds to the nearest paisa, with
        // halves going up. For 0 this gives 0.0, which "0.00" formats as "0.00".
        double servRounded = Math.round(serValue * 100) / 100.0;
        DecimalFormat servForm = new DecimalFormat("0.00", DOT);

        servCharge = servForm.format(servRounded);
        txtServChargeAmt.setText("Rs. " + servCharge);
        payAmount="";
        promoAmount="";
        promocode="";
        // Mobile recharge is the only branch that subtracts a promo without also adding a service
        // charge.
        if (sService.equalsIgnoreCase(sMobile)) {
            serv = 1;
            service = "Mobile";

            // Three promo states are handled. If both code and amount are "0", there is no promo.
            // A code with amount "0" shows only promo_msg. Anything else shows the code, the
            // amount and the promo checkbox. The first two force promo_amount to "0" so that the
            // payable amount is not reduced.
            if(promo_code.equalsIgnoreCase("0")&& promo_amount.equalsIgnoreCase("0")){
                Log.e("promo_code in IF",promo_code);
                txtPromoCode.setVisibility(View.GONE);
                valpromocode.setVisibility(View.GONE);
                valpromo_amt.setVisibility(View.GONE);
                txtPromoAmt.setVisibility(View.GONE);
                promo_amount = "0";


            }else if(!promo_code.equalsIgnoreCase("0")&& promo_amount.equalsIgnoreCase("0")){
                Log.e("promo_code in else IF",promo_code);
                txtPromoCode.setVisibility(View.GONE);
                valpromocode.setVisibility(View.GONE);
                valpromo_amt.setVisibility(View.GONE);
                txtPromoAmt.setVisibility(View.GONE);
                txtPromoMsg.setVisibility(View.VISIBLE);
                txtPromoMsg.setText(promo_msg);
                promo_amount = "0";



            }else{
                Log.e("promo_code in else 8888",promo_amount);
                txtPromoCode.setVisibility(View.VISIBLE);
                valpromocode.setVisibility(View.VISIBLE);
                valpromo_amt.setVisibility(View.VISIBLE);
                txtPromoAmt.setVisibility(View.VISIBLE);
                chkpromo.setVisibility(View.VISIBLE);
                valpromocode.setText(promo_code);
                valpromo_amt.setText(promo_amount);

            }
            Log.e("promo_amount",promo_amount);
            // Normalises the amount to two places, for example "199.5" becomes 199.5 and then
            // "199.50"; Double.parseDouble throws if the order's amount is not numeric.
            double value = Double.parseDouble(amount);
            double rounded = Math.round(value * 100) / 100.0;
            DecimalFormat form = new DecimalFormat("0.00", DOT);
            amount = form.format(rounded);

            //for promo method
            double promo_value = Double.parseDouble(promo_amount);
            // The promo is rounded to the paisa, then formatted with ##.##, which drops trailing
            // zeros ("20.5"), then parsed back and padded to "20.50". The value itself does not
            // change along the way.
            double promo_rounded = Math.round(promo_value * 100) / 100.0;
            promo_rounded = Double.parseDouble(new DecimalFormat("##.##", DOT).format(promo_rounded));
            promo_amount=new DecimalFormat("0.00", DOT).format(promo_rounded);

            // Payable amount = amount - promo, truncated toward zero to two places. For example,
            // 199.00 - 20.00 gives "179.00". A promo larger than the amount gives a negative
            // payAmount.
            double doublePayAmount=(Double.parseDouble(amount)-Double.parseDouble(promo_amount));

            payAmount=String.valueOf(truncateDecimal(doublePayAmount,2));
            Log.e("payAmount",payAmount);



            lblPayAmount.setText(slblPayAmountText + " Rs. " + payAmount);


        }else if (sService.equalsIgnoreCase(sDth)) {
            serv = 2;
            service = "Dth";
            Log.e("PROMO MSG  TOVE  DTH",promo_msg);


            if(promo_code.equalsIgnoreCase("0")&& promo_amount.equalsIgnoreCase("0")){
                txtPromoCode.setVisibility(View.GONE);
                valpromocode.setVisibility(View.GONE);
                valpromo_amt.setVisibility(View.GONE);
                txtPromoAmt.setVisibility(View.GONE);
                promo_amount = "0";
                Log.e("PROMO MSG  TOVE 1111 ",promo_msg);

            }else if(!promo_code.equalsIgnoreCase("0")&& promo_amount.equalsIgnoreCase("0")){
                txtPromoCode.setVisibility(View.GONE);
                valpromocode.setVisibility(View.GONE);
                valpromo_amt.setVisibility(View.GONE);
                txtPromoAmt.setVisibility(View.GONE);
                txtPromoMsg.setVisibility(View.VISIBLE);
                Log.e("PROMO MSG  TOVE ",promo_msg);
                txtPromoMsg.setText(promo_msg);
                promo_amount = "0";


            }else{
                txtPromoCode.setVisibility(View.VISIBLE);
                valpromocode.setVisibility(View.VISIBLE);
                valpromo_amt.setVisibility(View.VISIBLE);
                txtPromoAmt.setVisibility(View.VISIBLE);
                valpromocode.setText(promo_code);
                chkpromo.setVisibility(View.VISIBLE);
                valpromo_amt.setText(promo_amount);
                Log.e("PROMO MSG  TOVE 2222 ",promo_msg);


            }
            double value = Double.parseDouble(amount);
            double rounded = Math.round(value * 100) / 100.0;
            DecimalFormat form = new DecimalFormat("0.00", DOT);
            amount = form.format(rounded);

            //for promo method
            double promo_value = Double.parseDouble(promo_amount);
            double promo_rounded = Math.round(promo_value * 100) / 100.0;
            DecimalFormat promo_form = new DecimalFormat("0.00", DOT);
            promo_amount=promo_form.format(promo_rounded);
            double doublePayAmount=
                    (Double.parseDouble(amount)-Double.parseDouble(promo_amount));

            doublePayAmount = Double.parseDouble(new DecimalFormat("##.##", DOT).format(doublePayAmount));
            payAmount=String.valueOf(truncateDecimal(doublePayAmount,2));
            Log.e("payAmount",payAmount);

            lblPayAmount.setText(slblPayAmountText + " Rs. " + payAmount);

        } else if (sService.equalsIgnoreCase(sBillPay)) {
            serv = 3;
            service = "Bill Pay";
            promo_amount="0";


                    if(promo_code.equalsIgnoreCase("0")|| promo_amount.equalsIgnoreCase("0")){
                txtPromoCode.setVisibility(View.GONE);
                valpromocode.setVisibility(View.GONE);
                valpromo_amt.setVisibility(View.GONE);
                txtPromoAmt.setVisibility(View.GONE);
                promo_amount = "0";

            }else{
                txtPromoCode.setVisibility(View.VISIBLE);
                valpromocode.setVisibility(View.VISIBLE);
                valpromo_amt.setVisibility(View.VISIBLE);
                txtPromoAmt.setVisibility(View.VISIBLE);
                valpromocode.setText(promo_code);
                valpromo_amt.setText(promo_amount);

            }
            // Rounds the bill amount to two places, for example "450.456" becomes "450.46", before
            // payAmount is derived from it.
            double value = Double.parseDouble(amount);
            double rounded = Math.round(value * 100) / 100.0;
            DecimalFormat form = new DecimalFormat("0.00", DOT);
            amount = form.format(rounded);

            //for promo method
            double promo_value = Double.parseDouble(promo_amount);
            double promo_rounded = Math.round(promo_value * 100) / 100.0;
            DecimalFormat promo_form = new DecimalFormat("0.00", DOT);
            promo_amount=promo_form.format(promo_rounded);
            double doublePayAmount=
                    (Double.parseDouble(amount)-Double.parseDouble(promo_amount));

            doublePayAmount = Double.parseDouble(new DecimalFormat("##.##", DOT).format(doublePayAmount));
            payAmount=String.valueOf(truncateDecimal(doublePayAmount,2));
            Log.e("payAmount",payAmount);

            lblPayAmount.setText(slblPayAmountText + " Rs. " + payAmount);
            if(Double.compare(Double.parseDouble(servCharge),0.0d)>0){

                txtServCharge.setVisibility(View.VISIBLE);
                txtServChargeAmt.setVisibility(View.VISIBLE);
            }



        }else if (sService.equalsIgnoreCase(sElectric)) {
            serv = 4;
            Log.e("promo_amount",promo_amount);
            txtdate.setVisibility(View.VISIBLE);
            lbldueDate.setVisibility(View.VISIBLE);
            promo_amount="0";


            if(promo_code.equalsIgnoreCase("0")|| promo_amount.equalsIgnoreCase("0")){
                txtPromoCode.setVisibility(View.GONE);
                valpromocode.setVisibility(View.GONE);
                valpromo_amt.setVisibility(View.GONE);
                txtPromoAmt.setVisibility(View.GONE);

            }else{
                txtPromoCode.setVisibility(View.VISIBLE);
                valpromocode.setVisibility(View.VISIBLE);
                valpromo_amt.setVisibility(View.VISIBLE);
                txtPromoAmt.setVisibility(View.VISIBLE);
                valpromocode.setText(promo_code);
                valpromo_amt.setText(promo_amount);

            }
            double value = Double.parseDouble(amount);
            double rounded = Math.round(value * 100) / 100.0;
            DecimalFormat form = new DecimalFormat("0.00", DOT);
            amount = form.format(rounded);

            //for promo method
            double promo_value = Double.parseDouble(promo_amount);
            double promo_rounded = Math.round(promo_value * 100) / 100.0;
            DecimalFormat promo_form = new DecimalFormat("0.00", DOT);
            promo_amount=promo_form.format(promo_rounded);
            // Unlike the DTH, bill-pay and gas branches, this difference is truncated straight
            // away without the ##.## rounding step.
            double doublePayAmount=
                    (Double.parseDouble(amount)-Double.parseDouble(promo_amount));


            payAmount=String.valueOf(truncateDecimal(doublePayAmount,2));


            Log.e("payAmount",payAmount);

            lblPayAmount.setText(slblPayAmountText + " Rs. " + payAmount);


            // Setting service to sElectric is what makes the Pay listener call pgCall instead of
            // requesting an order number.
            service = sElectric;
            // Each getString uses the field's current value as its default, so a missing key
            // leaves that field unchanged. strOrderno is the order number that pgCall sends.
            SharedPreferences elepref = getApplicationContext()
                    .getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            biller = elepref.getString("biller", biller);
            billingUnit = elepref.getString("bu", billingUnit);
            procecingCycle = elepref.getString("pc", procecingCycle);
            orderno=elepref.getString("strOrderno", orderno);
            strsession=elepref.getString("ftlsession", strsession);
            DueDate = elepref.getString("DueDate", "");

            // A DueDate of "NA" hides both due-date views.
            if(DueDate.equalsIgnoreCase("NA") || DueDate.equalsIgnoreCase(null) ){
                lbldueDate.setVisibility(View.GONE);
                txtdate.setVisibility(View.GONE);

            }else{

                // The three characters at positions 2 to 4 are taken, and every occurrence of that
                // sequence is replaced with "-", so "ab123cd" becomes "ab-cd". A DueDate shorter
                // than five characters makes substring throw.
                String Due1 = DueDate.substring(2,5);

                lbldueDate.setText(DueDate.replace(Due1,"-"));

            }


            txtServCharge.setVisibility(View.VISIBLE);
            txtServChargeAmt.setVisibility(View.VISIBLE);

                // service charge is 2% of the payable amount
                double SerValue=Double.parseDouble(payAmount);
                // 2% of payAmount, rounded with ##.## and padded to two places: 500.00 gives 10.0
                // and then "10.00". The total is added later, once the branches are done.
                double servamt=(0.02 * SerValue);
                servamt=Double.parseDouble(new DecimalFormat("##.##", DOT).format(servamt));
                DecimalFormat form1 = new DecimalFormat("0.00", DOT);
            servCharge=form1.format(servamt);
            Log.e("SerValue",""+SerValue);
            Log.e("servamt",""+servamt);

            txtServChargeAmt.setText("Rs. " + servCharge);

            // Shows the charge rows again if the charge is positive. They were already made
            // visible above, so a zero charge shows "Rs. 0.00".
            if(Double.compare(Double.parseDouble(servCharge),0.0d)>0){

                txtServChargeAmt.setText("Rs. " + servCharge);
                txtServCharge.setVisibility(View.VISIBLE);
                txtServChargeAmt.setVisibility(View.VISIBLE);
            }

        }else if (sService.equalsIgnoreCase(sGas)) {

            // Gas also leaves out the promo. IGL lets the user type the amount, while other gas
            // operators keep the stored bill amount and show the due date.
            serv = 5;
            Log.e("promo_amount",promo_amount);
            promo_amount="0";

            // IGL re-enables editing on the amount field and hides the due date.
            if (operator.equalsIgnoreCase("IGL")) {
                txtdate.setVisibility(View.GONE);
                lbldueDate.setVisibility(View.GONE);
                lblAmount.setFocusable(true);
                lblAmount.setFocusableInTouchMode(true);
                lblAmount.setClickable(true);


                // Recomputes the service charge and the total on every edit. afterTextChanged then
                // copies the raw text into amount, and the Pay listener sends that value.
                lblAmount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Empty input, a lone decimal point, or an amount below the minimum of Rs.
                        // 10 is previewed as a zero amount.
                        String strAmt = lblAmount.getText().toString();
                        // Empty input, a lone decimal point, or input below the Rs.10 minimum
                        // previews as a zero amount. The error is cleared here and raised only
                        // when Pay is pressed.
                        if (strAmt.length() == 0 || strAmt.equals(".")) {
                            strAmt="0.00";
                            lblAmount.setError(null);
                        }else if (Double.parseDouble(strAmt)< 10) {
                            lblAmount.setError(null);
                            strAmt="0.00";
                        }
                        // For example, typing "250" gives a charge of 5.00 and a total of 255.00
                        // through calServCharge.
                        calServCharge(strAmt);

                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {


                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String billAmt = lblAmount.getText().toString();
                        // amount keeps the text exactly as typed, for example "250" rather than
                        // "250.00", and that text is what gets sent.
                        amount=billAmt;

                    }
                });

            } else {
                txtdate.setVisibility(View.VISIBLE);
                lbldueDate.setVisibility(View.VISIBLE);
                lblAmount.setFocusable(false);
                lblAmount.setFocusableInTouchMode(false);
                lblAmount.setClickable(false);

            }


            // promo_amount was just set to "0", so this condition holds and the promo rows stay
            // hidden for gas.
            if(promo_code.equalsIgnoreCase("0")|| promo_amount.equalsIgnoreCase("0")){
                txtPromoCode.setVisibility(View.GONE);
                valpromocode.setVisibility(View.GONE);
                valpromo_amt.setVisibility(View.GONE);
                txtPromoAmt.setVisibility(View.GONE);
                promo_amount = "0";

            }else{
                txtPromoCode.setVisibility(View.VISIBLE);
                valpromocode.setVisibility(View.VISIBLE);
                valpromo_amt.setVisibility(View.VISIBLE);
                txtPromoAmt.setVisibility(View.VISIBLE);
                valpromocode.setText(promo_code);
                valpromo_amt.setText(promo_amount);

            }
            // For IGL this still formats the amount from the order; the watcher only changes
            // amount once the field's text changes.
            double value = Double.parseDouble(amount);
            double rounded = Math.round(value * 100) / 100.0;
            DecimalFormat form = new DecimalFormat("0.00", DOT);
            amount = form.format(rounded);

            //for promo method
            double promo_value = Double.parseDouble(promo_amount);
            double promo_rounded = Math.round(promo_value * 100) / 100.0;
            DecimalFormat promo_form = new DecimalFormat("0.00", DOT);
            promo_amount=promo_form.format(promo_rounded);
            double doublePayAmount=
                    (Double.parseDouble(amount)-Double.parseDouble(promo_amount));

            doublePayAmount = Double.parseDouble(new DecimalFormat("##.##", DOT).format(doublePayAmount));
            payAmount=String.valueOf(truncateDecimal(doublePayAmount,2));
            Log.e("payAmount",payAmount);

            lblPayAmount.setText(slblPayAmountText + " Rs. " + payAmount);


            // Setting service to sGas routes the Pay listener to pgCall.
            service = sGas;

            SharedPreferences gaspref = getApplicationContext()
                    .getSharedPreferences("MyPref", Context.MODE_PRIVATE);

            // For gas, billingUnit is read from the billerGrp key, not from bu, and no processing
            // cycle is read.
            strsession=gaspref.getString("ftlsession", strsession);
                biller = gaspref.getString("biller", biller);
                DueDate = gaspref.getString("DueDate", "");
                billingUnit = gaspref.getString("billerGrp", billingUnit);
                orderno=gaspref.getString("strOrderno", orderno);
                DueDate = gaspref.getString("DueDate", "");


                // The middle three characters are replaced only when DueDate contains "Q"; any
                // other DueDate is shown as stored.
                if(DueDate.contains("Q")){

                    String Due1 = DueDate.substring(2,5);

                    lbldueDate.setText(DueDate.replace(Due1,"-"));

                }else{

                    lbldueDate.setText(DueDate);

                }


            txtServCharge.setVisibility(View.VISIBLE);
            txtServChargeAmt.setVisibility(View.VISIBLE);
            // Overwrites servCharge, the charge label and payAmount with amount plus 2%, replacing
            // the payAmount worked out just above.
            calServCharge(amount);


        }else if (sService.equalsIgnoreCase(sLandline)) {

            // Landline follows the electricity rules, but its charge is truncated and the due date
            // is reformatted only when it contains "Q".
            serv = 6;
            txtdate.setVisibility(View.VISIBLE);
            lbldueDate.setVisibility(View.VISIBLE);
            Log.e("promo_amount",promo_amount);
            promo_amount="0";


            if(promo_code.equalsIgnoreCase("0")|| promo_amount.equalsIgnoreCase("0")){
                txtPromoCode.setVisibility(View.GONE);
                valpromocode.setVisibility(View.GONE);
                valpromo_amt.setVisibility(View.GONE);
                txtPromoAmt.setVisibility(View.GONE);
                promo_amount = "0";

            }else{
                txtPromoCode.setVisibility(View.VISIBLE);
                valpromocode.setVisibility(View.VISIBLE);
                valpromo_amt.setVisibility(View.VISIBLE);
                txtPromoAmt.setVisibility(View.VISIBLE);
                valpromocode.setText(promo_code);
                valpromo_amt.setText(promo_amount);

            }
            double value = Double.parseDouble(amount);
            double rounded = Math.round(value * 100) / 100.0;
            DecimalFormat form = new DecimalFormat("0.00", DOT);
            // Passing the value through ##.## and back leaves it unchanged, since it was already
            // rounded to two places.
            rounded=Double.parseDouble(new DecimalFormat("##.##", DOT).format(rounded));
            amount = form.format(rounded);

            //for promo method
            double promo_value = Double.parseDouble(promo_amount);
            double promo_rounded = Math.round(promo_value * 100) / 100.0;
            DecimalFormat promo_form = new DecimalFormat("0.00", DOT);
            promo_rounded=Double.parseDouble(new DecimalFormat("##.##", DOT).format(promo_rounded));
            promo_amount=promo_form.format(promo_rounded);
            double doublePayAmount=
                    (Double.parseDouble(amount)-Double.parseDouble(promo_amount));

            doublePayAmount=Double.parseDouble(new DecimalFormat("##.##", DOT).format(doublePayAmount));
            payAmount=String.valueOf(truncateDecimal(doublePayAmount,2));
            Log.e("payAmount",payAmount);

            lblPayAmount.setText(slblPayAmountText + " Rs. " + payAmount);


            service = sLandline;

            SharedPreferences gaspref = getApplicationContext()
                    .getSharedPreferences("MyPref", Context.MODE_PRIVATE);

            strsession=gaspref.getString("ftlsession", strsession);
            biller = gaspref.getString("biller", biller);
            DueDate = gaspref.getString("DueDate", "");
            billingUnit = gaspref.getString("bu", billingUnit);
            procecingCycle = gaspref.getString("pc", procecingCycle);
            orderno=gaspref.getString("strOrderno", orderno);
            DueDate = gaspref.getString("DueDate", "");


            if(DueDate.contains("Q")){

                String Due1 = DueDate.substring(2,5);

                lbldueDate.setText(DueDate.replace(Due1,"-"));

            }else{

                lbldueDate.setText(DueDate);

            }


            txtServCharge.setVisibility(View.VISIBLE);
            txtServChargeAmt.setVisibility(View.VISIBLE);

            // service charge is 2% of the payable amount
            double SerValue=Double.parseDouble(payAmount);
            // The 2% charge is rounded with ##.##, and servCharge then keeps it truncated to two
            // places: 333.33 gives 6.6666, then 6.67, then "6.67".
            double servamt=(0.02 * SerValue);

            DecimalFormat form1 = new DecimalFormat("0.00", DOT);
            servamt=Double.parseDouble(new DecimalFormat("##.##", DOT).format(servamt));
            servCharge= String.valueOf(truncateDecimal(servamt,2));
            Log.e("SerValue3333",""+servCharge);


            Log.e("servamt",""+servamt);

            // The label first shows the rounded charge with "0.00". If the charge is positive, the
            // block below replaces the label with the servCharge string.
            txtServChargeAmt.setText("Rs. " + form1.format(servamt));

            if(Double.compare(Double.parseDouble(servCharge),0.0d)>0){

                txtServChargeAmt.setText("Rs. " + servCharge);
                txtServCharge.setVisibility(View.VISIBLE);
                txtServChargeAmt.setVisibility(View.VISIBLE);
            }


        }

        // versionName is sent as the third field of the order request. If lookup fails, version
        // stays empty.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        lblOperator.setText(operator);
        lblMobileNo.setText(mobileno);

        // Bill pay rounds the amount to two places once more; the other services already hold a
        // formatted amount at this point.
        if(serv==3) {
            double value = Double.parseDouble(amount);
            double rounded = Math.round(value * 100) / 100.0;
            DecimalFormat form = new DecimalFormat("0.00", DOT);
            amount = form.format(rounded);
        }

            // For IGL, this setText already fires the gas TextWatcher, which runs calServCharge on
            // the current amount.
            lblAmount.setText(amount);

        // For bill pay, electricity, gas and landline, the payable amount becomes amount plus
        // servCharge, for example 500.00 + 10.00 = 510.00. These branches forced promo_amount to
        // "0", so no discount is dropped here.
        if(serv==3||serv==4||serv==5
                ||serv==6) {
                if (operator.equalsIgnoreCase("IGL")) {

                    // Clearing the field fires the watcher with empty text, which sets the charge
                    // and the total to 0.00 and amount to "". The IGL user therefore starts from a
                    // blank amount.
                    lblAmount.setText(null);

                } else {

                    lblAmount.setText(amount);
                    double doublePayAmount = (Double.parseDouble(amount) + Double.parseDouble(servCharge));
                    payAmount = String.valueOf(truncateDecimal(doublePayAmount, 2));
                    lblPayAmount.setText(slblPayAmountText + " Rs. " + payAmount);
                }
            }


        // Disables the button straight away so that a double tap cannot start two requests. The
        // validation, no-connection and terms paths re-enable it before returning.
        btnPay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                btnPay.setEnabled(false);

                if(chkTerms.isChecked()) {

                    // Only IGL needs this check, because only IGL has a user-entered amount. The
                    // Rs. 10 minimum matches the watcher's preview rule.
                    if(operator.equalsIgnoreCase("IGL")){

                        String strAmt = lblAmount.getText().toString();
                        if (strAmt.length() == 0 || strAmt.equals(".")) {
                            lblAmount.setError("Enter Minimum Rs.10");
                            btnPay.setEnabled(true);
                            return;
                        } else if (Double.parseDouble(strAmt)< 10) {
                            lblAmount.setError("Enter Minimum Rs.10");
                            btnPay.setEnabled(true);
                            return;
                        }
                    }

                    lblMsg.setVisibility(View.INVISIBLE);

                    // The request fields are joined by "~" in this fixed order: cid, sid, version,
                    // serv, mobile number, amount, operator, opproduct, promo_code, promoAmount.
                    // promoAmount is empty unless a promo verification succeeded.
                    String ToEncrypt = cid + "~" + sid + "~" + version + "~" + serv + "~" + sArray[2] + "~" + amount + "~" + operator + "~" + opproduct + "~" + promo_code + "~" + promoAmount;


                    // CryptoUtil.MaskData masks the joined fields. The Key read afterwards from
                    // the same CryptoProps is appended after ExtSeparator in the query value.
                    CryptoProps objCryptoProps = new CryptoProps();
                    objCryptoProps.setRawData(ToEncrypt);

                    String Encrypted = CryptoUtil.MaskData(objCryptoProps);
                    Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;

                    // Stored in the url field, which the next HttpAsyncTask reads. The pgCall path
                    // leaves it unused.
                    url = BaseUrl + "GetOrderNo.ashx?q=" + Encrypted;

                    if (Utility.hasConnection((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {


                        // Electricity, gas and landline skip the order-number request and pay with
                        // the orderno read from MyPref in onCreate.
                        if (service.equalsIgnoreCase(sElectric)||service.equalsIgnoreCase(sGas)||service.equalsIgnoreCase(sLandline)) {


                            pgCall();

                        } else {

                            new HttpAsyncTask().execute();
                        }

                    } else {

                        lblMsg.setText(sChkInternet);
                        lblMsg.setVisibility(View.VISIBLE);

                        btnPay.setEnabled(true);

                    }

                }else{
                    lblMsg.setText(sTerms);
                    lblMsg.setVisibility(View.VISIBLE);

                    btnPay.setEnabled(true);
                }
            }
        });

    }

    /**
     * The request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult. As an instance field, it is initialised before onCreate runs.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Only the TelephonyManager is obtained here. onCreate has already run in full, with
                // ANDROID_ID as the identifier.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tm = (TelephonyManager) osContext.getSystemService(TELEPHONY_SERVICE);
                } else {
                    Toast.makeText(this, "Phone state permission denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Opens PGActivity with everything the payment screen needs, then finishes this screen. Only
     * the electricity, gas and landline path calls it.
     */
    public void pgCall(){

        Intent i = new Intent(osContext, PGActivity.class);  // Calls for electric, gas and landline
        i.putExtra("orderno", orderno);
        i.putExtra("amount",amount);
        Log.e("AMOUNT",amount);
        i.putExtra("promoAmt",promo_amount);



        // promoAmount is non-empty only after a successful promo verification. Without one,
        // services 3 to 6 still pass payAmount as netamount with an empty promo code, and any
        // other service passes both as empty.
        if(!promoAmount.isEmpty()) {
            i.putExtra("netamount", payAmount);
            i.putExtra("promocode",promo_code);
        }else if(serv==3 || serv==4||serv==5||serv==6){

            i.putExtra("netamount", payAmount);
            i.putExtra("promocode", "");


        }
        else{
            i.putExtra("netamount","");
            i.putExtra("promocode","");
        }


        i.putExtra("firstname",cName);
        i.putExtra("email",email);
        i.putExtra("serv",serv);
        i.putExtra("mobileno",mobileno);
        i.putExtra("ipaddress",ipaddress);
        i.putExtra("deviceinfo",deviceInfo);
        i.putExtra("operator",operator);
        i.putExtra("opproduct",opproduct);

        // The biller, billing unit, processing cycle and session values come from MyPref and are
        // set only in the electricity, gas and landline branches.
        i.putExtra("biller", biller);
            Log.e("biller", biller);
        i.putExtra("billingunit", billingUnit);
        i.putExtra("processing_cycle", procecingCycle);
        i.putExtra("ftlsession",strsession);
        i.putExtra("servicecharge",servCharge);

        startActivity(i);
        // Finishing here means Back from the payment screen does not come back to this summary.
        OrderSummaryActivity.this.finish();
        Log.e("PGActivity call", "payAmount is not zero for elect or gas");

    }

    /**
     * Makes one GET request to whatever url holds when it starts. doInBackground stores either the
     * unmasked response or a "0~" error string in strResponse, and onPostExecute acts on it using
     * the two flags.
     */
    private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {
        String strResponse = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, which blocks the screen until the response has been
            // handled.
            pDialog = new ProgressDialog(OrderSummaryActivity.this);
            pDialog.setMessage(sWait);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            InputStream in = null;

            try {

                URLConnection urlConn;

                // Only spaces are escaped; the rest of url is used exactly as built.
                URL url_connect = new URL(url.replace(" ", "%20"));
                urlConn = url_connect.openConnection();

                // HttpsURLConnection is a subclass of HttpURLConnection, so HTTPS URLs pass this
                // check too.
                if (!(urlConn instanceof HttpURLConnection)) {
                    throw new IOException("URL is not an Http URL");

                } else {

                    HttpURLConnection httpConn = (HttpURLConnection) urlConn;
                    httpConn.setAllowUserInteraction(false);
                    httpConn.setInstanceFollowRedirects(true);
                    httpConn.setRequestMethod("GET");
                    // ReqTimeout is in milliseconds, and 0 would mean no timeout.
                    httpConn.setConnectTimeout(ReqTimeout);
                    httpConn.setReadTimeout(ReqTimeout);

                    int response = httpConn.getResponseCode();
                    // Any status other than 200 is turned into the same "0~message" shape as a
                    // server-side failure, so onPostExecute handles every error the same way.
                    if (response == HttpURLConnection.HTTP_OK) {

                        in = httpConn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder responseBuilder = new StringBuilder();
                        String line;

                        // readLine strips line breaks, so a response that spans several lines is
                        // joined without separators before it is unmasked.
                        while ((line = reader.readLine()) != null) {
                            responseBuilder.append(line);
                        }
                        in.close();

                        strResponse = responseBuilder.toString();

                        // The body is expected in masked form and is unmasked with
                        // CryptoUtil.DeMaskData before it is split.
                        CryptoProps objCryptoProps = new CryptoProps();
                        objCryptoProps.RawDataEncrypted = strResponse;

                        strResponse = CryptoUtil.DeMaskData(objCryptoProps);



                    }else {

                        strResponse = "0~" +sRequestError;

                    }
                }

            } catch (Exception ex) {

                ex.printStackTrace();
                // A failure while opening, reading or unmasking, including a timeout, replaces the
                // response with "0~" plus the request error text.
                strResponse = "0~" + sRequestError;

            } finally {

                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ex) {

                    ex.printStackTrace();
                    strResponse = "0~" +sRequestError;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed before the response is parsed, so the dialog is gone even if handling
            // fails later.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // Every response is split on "~". The meaning of the fields depends on which of the
            // three request kinds produced it.
            String[] sArr = strResponse.split("~");
            Log.e("Response ", strResponse);

            if (!isVerifyClick) {


                if (!isDirectTxn) {


                    // An order response has the form "status~value": status "1" carries the order
                    // number, and any other status carries the error text. A response with a
                    // different number of fields changes neither value, so orderno keeps its
                    // previous value.
                    if (sArr.length == 2) {

                        if (sArr[0].equalsIgnoreCase("1")) {

                            sMsg = null;
                            orderno = sArr[1];  //Orderno value

                        } else {

                            sMsg = sArr[1];  // Err Msg

                        }


                    }


                    // An empty orderno means the request failed, so control falls through to the
                    // session, upgrade or error handling below.
                    if (!orderno.isEmpty()) {


                        // A zero payable amount, where the promo covers the whole bill, skips the
                        // payment gateway. A second, longer payload goes to Transactions.ashx with
                        // isDirectTxn set, so the next onPostExecute takes the direct-transaction
                        // branch.
                        if (Double.parseDouble(payAmount) == 0) {
                            // The direct transaction adds orderno, payAmount, the customer's IP,
                            // device info and the device identifier to the fields sent with the
                            // order request.
                            String ToEncrypt = cid + "~" + sid + "~" + version + "~" + orderno + "~" + serv + "~" + amount + "~" + payAmount + "~" + promo_code + "~" + operator + "~" + mobileno + "~" + opproduct + "~" + ipaddress + "~" + deviceInfo + "~" + identifier;
                            CryptoProps objCryptoProps = new CryptoProps();
                            objCryptoProps.setRawData(ToEncrypt);

                            String Encrypted = CryptoUtil.MaskData(objCryptoProps);
                            Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;

                            isDirectTxn = true;
                            url = BaseUrl + "Transactions.ashx?q=" + Encrypted;

                            if (Utility.hasConnection((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {

                                new HttpAsyncTask().execute();

                            } else {

                                lblMsg.setText(sChkInternet);
                                lblMsg.setVisibility(View.VISIBLE);

                                btnPay.setEnabled(true);

                            }

                        } else {
                            Intent i = new Intent(osContext, PGActivity.class); // Mobile, DTH and bill pay orders with an amount to pay
                            i.putExtra("orderno", orderno);
                            i.putExtra("amount", amount);

                            // netamount and promocode are sent empty only when promo_code and
                            // promoAmount are both "0"; otherwise payAmount and the promo code go
                            // through.
                            if (promo_code.equalsIgnoreCase("0") && promoAmount.equalsIgnoreCase("0")) {
                                i.putExtra("netamount", "");
                                i.putExtra("promocode", "");
                            } else {
                                i.putExtra("netamount", payAmount);
                                i.putExtra("promocode", promo_code);
                                Log.e("promo_code RUNS",promo_code);
                            }


                            i.putExtra("firstname", cName);
                            i.putExtra("email", email);
                            i.putExtra("serv", serv);
                            i.putExtra("mobileno", mobileno);
                            i.putExtra("ipaddress", ipaddress);
                            i.putExtra("deviceinfo", deviceInfo);
                            i.putExtra("operator", operator);
                            i.putExtra("opproduct", opproduct);

                            i.putExtra("servicecharge", servCharge);

                            startActivity(i);
                            OrderSummaryActivity.this.finish();
                            Log.e("PGActivity call", "payAmount is not zero");
                        }

                    } else {

                        // The first response field is compared with the session-expiry and upgrade
                        // codes from resources, so that those cases open a dialog instead of
                        // showing an inline error.
                        boolean sessionFlag = false;
                        boolean upgradeFlag = false;

                        if (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Session_Code))) {

                            sessionFlag = true;

                        } else if (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code))) {

                            upgradeFlag = true;

                        }

                        if (sessionFlag || upgradeFlag) {

                            // On this path the Pay button stays disabled, and CustomDialog is left
                            // to handle the next step.
                            CustomDialog cdd = new CustomDialog(sMsg, OrderSummaryActivity.this, sessionFlag, upgradeFlag);
                            cdd.show();

                        } else {

                            lblMsg.setText(sMsg);
                            lblMsg.setVisibility(View.VISIBLE);

                            btnPay.setEnabled(true);

                        }
                    }

                } else {
                    //for direct transations final result

                    if (sArr.length == 3) {

                        // A direct-transaction result has three fields, "status~date~service
                        // type", and all three are passed on unchanged to TxnSummaryActivity.
                        String status = sArr[0];
                        String txnDt = sArr[1];
                        String ServiceType = sArr[2];

                        Intent i = new Intent(osContext, TxnSummaryActivity.class);
                        i.putExtra("status", status);
                        i.putExtra("txndt", txnDt);
                        i.putExtra("servicetype", ServiceType);
                        i.putExtra("amount", amount);
                        i.putExtra("netamount", payAmount);
                        i.putExtra("operator", operator);
                        i.putExtra("mobileno", mobileno);
                        i.putExtra("orderno", orderno);
                        i.putExtra("servicecharge", servCharge);


                        startActivity(i);
                        OrderSummaryActivity.this.finish();

                    } else {

                        // Any other shape is reported as failed, with status "0" and the current
                        // device time as the transaction date.
                        sMsg = sArr[1];  // ErrMsg

                        String ServiceType = "";

                        Intent i = new Intent(osContext, TxnSummaryActivity.class);
                        i.putExtra("status", "0");
                        // Uses the device's default time zone and locale for the timestamp shown
                        // on the summary screen.
                        SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        String date = dateformat.format(new Date());
                        i.putExtra("txndt", date);
                        // Only codes 1 to 3 get a service label; for any other serv value the
                        // service type is sent empty.
                        if (serv == 1) {
                            ServiceType = "Mobile";
                        } else if (serv == 2) {
                            ServiceType = "Dth";
                        } else if (serv == 3) {
                            ServiceType = "Bill Pay";
                        }
                        i.putExtra("servicetype", ServiceType);
                        i.putExtra("amount", amount);
                        i.putExtra("netamount", payAmount);
                        i.putExtra("operator", operator);
                        i.putExtra("mobileno", mobileno);
                        i.putExtra("orderno", orderno);
                        i.putExtra("servicecharge", servCharge);

                        startActivity(i);
                        OrderSummaryActivity.this.finish();

                    }
                }

            } else {
                //not for payment transaction.   promo code verification.

                btnVerify.setEnabled(true);
                // The flag is cleared first, so the next response is handled as a payment response
                // again.
                isVerifyClick = false;

                if (sArr.length <= 3) {

                    // A verified promo sets promoAmount, which later goes into the order request
                    // and into pgCall. Here payAmount becomes amount minus the promo as plain
                    // double text, for example "179.0", and Whole shows it as "179".
                    if (sArr[0].equalsIgnoreCase("1")) {

                        sMsg = null;
                        promoAmount = sArr[1];

                        lblPromoError.setVisibility(View.GONE);
                        lblPromoAmount.setVisibility(View.VISIBLE);
                        txtPromoCode.setText("");
                        lblPromoAmount.setText("Rs. " + Whole(promoAmount));
                        double d = (Double.parseDouble(amount)-Double.parseDouble(promoAmount));
                        payAmount = String.valueOf(d);
                        lblPayAmount = (TextView) findViewById(R.id.lblPayAmount);
                        lblPayAmount.setText(slblPayAmountText + " Rs. " + Whole(payAmount));

                    } else {

                        promoAmount = "";
                        // The generic error text is replaced with a promo-specific message; any
                        // other server text is shown as received.
                        if (sArr[1].equalsIgnoreCase("An error occurred !")) { //err msg for promo code
                            sMsg = "Invalid Promocode !";
                        } else {
                            sMsg = sArr[1];
                        }

                        lblPromoError.setText(sMsg);
                        lblPromoError.setVisibility(View.VISIBLE);
                        lblPromoAmount.setVisibility(View.GONE);
                        lblPayAmount = (TextView) findViewById(R.id.lblPayAmount);
                        lblPayAmount.setText(slblPayAmountText + " Rs. " + Whole(amount));
                        lblPromoAmount.setText("");
                        txtPromoCode.setText("");

                        boolean sessionFlag = false;
                        boolean upgradeFlag = false;

                        if (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Session_Code))) {

                            sessionFlag = true;

                        } else if (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code))) {

                            upgradeFlag = true;

                        }

                        if (sessionFlag || upgradeFlag) {

                            CustomDialog cdd = new CustomDialog(sMsg, OrderSummaryActivity.this, sessionFlag, upgradeFlag);
                            cdd.show();
                        }

                    }

                }

                // Clears the general message line whatever the result of the verification.
                lblMsg.setText("");
                lblMsg.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Drops a zero fractional part for display: "150.0" and "150" both show as "150", and "150.50"
     * shows as "150.5", because String.valueOf(Double) prints the shortest form. The input must
     * parse as a double.
     */
    public static String Whole(String X){
        Double y=Double.parseDouble(X);
        if((y-Math.floor(y))==0){
            return String.valueOf(Math.round(Math.floor(y)));
        }else{
            return String.valueOf(y);
        }

    }

    /**
     * Takes a bill amount, sets servCharge to 2% of it truncated to two places, updates the charge
     * label, and sets payAmount to the amount plus the charge. For example, 333.33 gives 6.6666,
     * so servCharge is "6.66" and the total 339.9966 is truncated to "339.99".
     */
    private void calServCharge(String stramount) {

        // Reset so that a failed parse below leaves a zero charge rather than the previous one.
        servCharge = "0.00";
        double SerValue=Double.parseDouble(stramount);
        double servamt=(0.02 * SerValue);
        // Rounding to four places with ##.#### keeps the digits that the two-place truncation
        // below cuts.
        servamt=Double.parseDouble(new DecimalFormat("##.####", DOT).format(servamt));
        BigDecimal bd1=truncateDecimal(servamt,2);
        DecimalFormat form1 = new DecimalFormat("0.00", DOT);
        servCharge=String.valueOf(bd1);
        Log.e("SerValue",""+SerValue);
        Log.e("servamt",""+servCharge);

        // The label first shows the charge rounded with "0.00", for example 6.67, and is replaced
        // below by the truncated "6.66" whenever that value is positive.
        txtServChargeAmt.setText("Rs. " + form1.format(servamt));



        // A zero charge leaves the label at "Rs. 0.00" and does not change the visibility of the
        // charge rows.
        int retVal = Double.compare(Double.parseDouble(servCharge),0.0d);
        if (retVal > 0){
            txtServChargeAmt.setText("Rs. " + servCharge);
            txtServCharge.setVisibility(View.VISIBLE);
            txtServChargeAmt.setVisibility(View.VISIBLE);


        }

        // The total adds the four-place servamt, not the truncated servCharge, and is then
        // truncated to two places. This is the payAmount used by pgCall.
        String totalAmount=String.valueOf(truncateDecimal((SerValue+servamt),2));

            lblPayAmount.setText(slblPayAmountText+ " Rs. " + totalAmount);
        payAmount=totalAmount;
    }




}
