/*
 * Collects order details from the launching intent, masks them with CryptoUtil into a query
 * string, and loads the PostPayment.ashx page in a WebView, sending cid, sid and the order number
 * as extra headers. When a page whose URL contains GetPayment.ashx finishes loading, the client
 * starts an HttpAsyncTasker against ReadPayment.ashx. A reply of "1~message" starts a second run
 * against Transactions.ashx, and the reply to that run is turned into a TxnSummaryActivity launch.
 * The isTxn flag, shared by both runs, tells onPostExecute which of the two replies it is
 * handling. checkurl records whether the gateway reached the response or cancel URL, which decides
 * if the up button may close the screen.
 */
package com.welrilix.transact;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.welrilix.R;
import com.welrilix.utilites.CryptoProps;
import com.welrilix.utilites.CryptoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PGActivity extends AppCompatActivity {

    /**
     * The activity itself, kept so the dialogs and intents built inside HttpAsyncTasker have a
     * Context to use.
     */
    Context wvContext = this;
    WebView webView;
    String res_url,cancel_url,sMsg="",url = "",orderno="",version="",amount="",netamount="",
            promocode="",operator="",mobileno="",ipaddress="",opproduct="";

    String billamt="",DeviceInfo = "",Promo_Amount="" , ReadUrl = "",cid = "",sid = "";
    /**
     * Service code from the intent. The code maps 1 to 3 to Mobile, Dth and Mobile Bill Payment,
     * and 4 to 6 to Electricity, Gas and Landline payments, which use the biller and billing-unit
     * fields.
     */
    int serv = 0;
    TelephonyManager tm;
    /**
     * Static, so it outlives one instance; onCreate resets it to "". It holds the last started URL
     * that contained res_url or cancel_url.
     */
    static String checkurl = "";
    ProgressDialog pDialog;
    /**
     * Written by doInBackground and read by onPostExecute of the same task. It holds either the
     * demasked server reply or "0~" plus sRequestError.
     */
    String strResponse = "";
    /**
     * False until the first reply is handled. onPostExecute sets it before starting the second
     * request, so that request's reply takes the other branch.
     */
    boolean isTxn = false;
    SharedPreferences pref;
    String ExtSeparator = "",BaseUrl = "",sWait = "",sErrorOccurred = "",sChkInternet = "";
    int ReqTimeout;
    HttpAsyncTasker asynctask;
    /**
     * identifier ends up as the telephony device id, or ANDROID_ID when that is missing or empty.
     */
    String servCharge = "0", identifier = "";

    //utility bill
    String procecingCycle = "", billingUnit = "" , biller = "" ,sRequestError = "";
    String ftlsession = "";
    /**
     * Matched in onRequestPermissionsResult to recognise the phone-state permission request.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg);
        Drawable actionBarBackground = ContextCompat.getDrawable(wvContext, R.mipmap.action);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setBackgroundDrawable(actionBarBackground);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setLogo(R.mipmap.logo_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        res_url = getResources().getString(R.string.response_url);
        cancel_url = getResources().getString(R.string.cancel_url);

        // On API 23 and above without the permission granted, tm stays null here. identifier is
        // computed once a few lines below, so this payment then uses ANDROID_ID even if the user
        // grants the permission afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadPhoneStatePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

            if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        REQUEST_CODE_ASK_PERMISSIONS);
            } else {
                tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            }
        }
        else {
            tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }
        if(tm!=null) identifier = tm.getDeviceId();
        if(identifier == null || identifier.length() == 0) identifier = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        webView = (WebView) findViewById(R.id.wvPg);
        ExtSeparator = getResources().getString(R.string.ExtSeparator);
        BaseUrl = getResources().getString(R.string.BaseUrl);
        sWait = getResources().getString(R.string.Wait);
        sErrorOccurred = getResources().getString(R.string.ErrorOccurred);
        sChkInternet = getResources().getString(R.string.InternetConnectionLost);
        // Used as both the connect and the read timeout of HttpAsyncTasker, in milliseconds, as
        // HttpURLConnection expects.
        ReqTimeout = Integer.parseInt(getResources().getString(R.string.Timeout));
        sRequestError = getResources().getString(R.string.request_error);
        isTxn = false;
        // Cleared because the static value may still hold a response or cancel URL from an earlier
        // payment screen.
        checkurl = "";

        try{
            // MyPref receives the raw reply of every HttpAsyncTasker run under the key "txn".
            pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            SharedPreferences prefAuth = getApplicationContext().getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
            // Both fall back to "" when the MyAuth preferences have no value stored.
            cid = prefAuth.getString("cid", "");
            sid = prefAuth.getString("sid", "");
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

            String firstname = "",email = "";
            // A key missing from the extras yields null, which the string concatenations below
            // turn into the text "null".
            Bundle extras = getIntent().getExtras();
            if (extras != null){
                orderno = extras.getString("orderno");
                amount = extras.getString("amount");
                netamount = extras.getString("netamount");
                promocode = extras.getString("promocode");
                Promo_Amount = extras.getString("promoAmt");
                firstname =  extras.getString("firstname");
                email = extras.getString("email");
                serv = extras.getInt("serv");
                mobileno = extras.getString("mobileno");
                ipaddress = extras.getString("ipaddress");
                DeviceInfo = extras.getString("deviceinfo");
                operator = extras.getString("operator");
                opproduct = extras.getString("opproduct");
                Log.e("netamount RUNA",netamount);
                servCharge = extras.getString("servicecharge");
                // The utility-only fields are read only for codes 4 to 6; for other codes they
                // keep their "" defaults.
                if(serv == 4 || serv == 5 || serv == 6) {
                    biller = extras.getString("biller");
                    billingUnit = extras.getString("billingunit");
                    procecingCycle = extras.getString("processing_cycle");
                    ftlsession = extras.getString("ftlsession");
                    billamt = extras.getString("billamt");
                }
            }

            // Both layouts have 17 "~"-separated fields. In the recharge layout, fields 12 to 14
            // are ipaddress, DeviceInfo and operator; in the utility layout they are biller,
            // billingUnit and procecingCycle. Field 15 is opproduct in both.
            String ToEncrypt = "";
            if(serv != 4 && serv != 5 && serv != 6) ToEncrypt = cid + "~" + sid + "~" + version + "~" + orderno + "~" + amount + "~" + netamount + "~" +
                    promocode + "~" + firstname + "~" + email + "~" + mobileno + "~" + serv + "~" + ipaddress + "~" + DeviceInfo + "~" + operator + "~" + opproduct + "~" + identifier + "~" + servCharge;
            else {
                // For utility codes, any opproduct from the intent is replaced by a fixed label.
                if (serv == 4)opproduct = "Electricity Payment";
                if (serv == 5)opproduct = "GasPayment";
                if (serv == 6)opproduct = "LandlinePayment";
                ToEncrypt = cid + "~" + sid + "~" + version + "~" + orderno + "~" + amount + "~" + netamount + "~" +
                        promocode + "~" + firstname + "~" + email + "~" + mobileno + "~" + serv + "~" + biller + "~"
                        + billingUnit + "~" + procecingCycle + "~" + opproduct + "~" + identifier + "~" + servCharge;
            }
            // Key is read right after MaskData and appended after ExtSeparator, so the query
            // carries both the masked text and its key.
            CryptoProps objCryptoProps = new CryptoProps();
            objCryptoProps.setRawData(ToEncrypt);
            String Encrypted = CryptoUtil.MaskData(objCryptoProps);
            Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;
            url = BaseUrl + "PostPayment.ashx?q=" + Encrypted;
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("cid", cid);
            extraHeaders.put("sid", sid);
            extraHeaders.put("ono", orderno);
            // The headers repeat cid, sid and the order number in clear next to the masked query.
            webView.loadUrl(url, extraHeaders);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Every finished page whose URL contains GetPayment.ashx starts a new read
                    // task. The query has only four fields: cid, sid, version and orderno.
                    if (url.contains("GetPayment.ashx")) { // if this seems read url
                        String ToEncrypt = cid + "~" + sid + "~" + version + "~" + orderno;
                        // Reuses the CryptoProps instance from onCreate and overwrites its raw
                        // data before masking again.
                        objCryptoProps.setRawData(ToEncrypt);
                        String Encrypted = CryptoUtil.MaskData(objCryptoProps);
                        Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;
                        ReadUrl = BaseUrl + "ReadPayment.ashx?q=" + Encrypted;
                        asynctask = new HttpAsyncTasker();
                        asynctask.execute();
                    }
                    Log.e("page finish", url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Log.e("onPageStarted",url);

                    // Records only URLs matching the configured response or cancel URL.
                    // onOptionsItemSelected reads this value to decide whether the up button may
                    // finish the activity.
                    if (url.contains(res_url) || url.contains(cancel_url)) {
                        checkurl = url;
                    }
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    Log.e("onLoadResource", url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                                                        String url) {
                    Log.e("shouldOverrideUrlLoadin", url);
                    // The default result lets the WebView load the URL itself; the override only
                    // adds logging.
                    return super.shouldOverrideUrlLoading(view, url);
                }

            });

        } catch (Exception myex) {
            // Any exception during setup is shown in a dialog with its message, and the activity
            // stays open.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(myex.getMessage());
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()){
            case android.R.id.home:

                // Once checkurl contains the cancel or response URL, the up button is consumed
                // without closing the screen, so the pending result still reaches
                // TxnSummaryActivity; before that, up finishes the activity.
                if(checkurl!=null){
                    if (checkurl.contains(cancel_url) || checkurl.contains(res_url)) {

                    } else {
                        finish();
                    }
                    Log.e("in if", checkurl);
                }else{
                    Log.e("in else", "checkurl");
                    finish();
                }
                result=true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

//use for handline permission in  api 23 and above
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Only tm is set here; identifier was already chosen in onCreate.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                }
                else {
                    Toast.makeText(this, "Phone state permission denied",Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Without a call to super, the back key never leaves this screen; only the up button or the
     * transaction flow can finish it.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Issues one GET to whatever ReadUrl holds, stores the demasked reply, and dispatches on it.
     * The same class runs first for ReadPayment.ashx and then for Transactions.ashx.
     */
    private class HttpAsyncTasker extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable, so the user waits for the request; onPostExecute dismisses it.
            pDialog = new ProgressDialog(wvContext);
            pDialog.setMessage(sWait);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            InputStream in = null;
            try {
                // Only spaces are escaped; the rest of the masked query is sent as built.
                URL url_connect = new URL(ReadUrl.replace(" ", "%20"));
                URLConnection urlConn = url_connect.openConnection();
                // Make sure it's an HTTP url before making an HttpURLConnection
                // or casting the URLConnection
                if (!(urlConn instanceof HttpURLConnection)) {
                    throw new IOException("URL is not an Http URL");
                }
                final HttpURLConnection httpConn = (HttpURLConnection) urlConn;
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setRequestMethod("GET");
                httpConn.setConnectTimeout(ReqTimeout);
                httpConn.setReadTimeout(ReqTimeout);
                // Only HTTP 200 reads the body. Any other status, or any exception, stores "0~"
                // plus sRequestError, which onPostExecute splits into two parts with status "0".
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops the line breaks, so a multi-line body is joined without
                        // separators before it is demasked.
                        response.append(line);
                    }
                    in.close();
                    strResponse = response.toString();
                    CryptoProps objCryptoProps = new CryptoProps();
                    objCryptoProps.RawDataEncrypted = strResponse;
                    strResponse = CryptoUtil.DeMaskData(objCryptoProps);
                } else {
                    strResponse = "0~" + sRequestError;
                }
            } catch (Exception e) {
                e.printStackTrace();
                strResponse = "0~" + sRequestError;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ec) {
                        ec.printStackTrace();
                        // A failed close replaces even a response that was already demasked with
                        // the error string.
                        strResponse = "0~" + sRequestError;
                    }
                }
            }

            // Error strings are stored under "txn" as well, not only successful replies.
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("txn", strResponse);
            editor.apply();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) pDialog.dismiss();
            String transac_status = "0";
            // Fields are split on "~". For example, "1~Paid" gives parts ["1", "Paid"], so the
            // first-reply branch treats it as a success.
            String[] parts = strResponse.split("~");
            Log.e("Response in pg", strResponse);
            // First reply, from ReadPayment.ashx. A reply that does not split into exactly two
            // parts leaves the user on the WebView with the dialog dismissed.
            if(!isTxn) {
                isTxn = true;
                if(parts.length == 2) {
                    // Status "1" builds an 18-field string for Transactions.ashx. Here serv is the
                    // fifth field, and ftlsession, which the first request never sent, is the
                    // last.
                    if (parts[0].equalsIgnoreCase("1")) {
                        sMsg = parts[1];
                        //call tranasact url here
                        String ToEncrypt = cid + "~" + sid + "~" + version + "~" + orderno + "~" + serv + "~" + amount + "~" + netamount + "~"
                                + promocode + "~" + operator + "~" + mobileno + "~" + opproduct + "~"
                                + ipaddress + "~" + DeviceInfo + "~" + identifier + "~" + biller
                                + "~" + billingUnit + "~" + procecingCycle + "~" + ftlsession;

                        CryptoProps objCryptoProps = new CryptoProps();
                        objCryptoProps.setRawData(ToEncrypt);
                        String Encrypted = CryptoUtil.MaskData(objCryptoProps);
                        Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;
                        ReadUrl = BaseUrl + "Transactions.ashx?q=" + Encrypted;
                        asynctask = new HttpAsyncTasker();
                        asynctask.execute();
                    } else {
                        // Any first status other than "1", including the "0~" error from a failed
                        // request, ends the flow. netamount and servCharge are zeroed, and the
                        // summary shows status "0".
                        sMsg = parts[1];
                        String ServiceType = "";
                            // The timestamp is the device's local time when the reply arrives, not
                            // a time given by the server.
                            SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                            if (serv == 1) ServiceType = "Mobile";
                            else if (serv == 2) ServiceType = "Dth";
                            else if (serv == 3) ServiceType = "Mobile Bill Payment";
                            else if (serv == 4) ServiceType = "Electricity Payment";
                            else if (serv == 5) ServiceType = "Gas Payment";
                            else if (serv == 6) ServiceType = "LandlinePayment";
                            netamount = "0.00";
                            servCharge = "0.00";
                            Intent myintent = new Intent(wvContext, TxnSummaryActivity.class);
                            myintent.putExtra("status", "0");
                            myintent.putExtra("txndt", dateformat.format(new Date()));
                            myintent.putExtra("servicetype", ServiceType);
                            myintent.putExtra("amount", amount);
                            myintent.putExtra("netamount", netamount);
                            myintent.putExtra("promoAmount", Promo_Amount);
                            myintent.putExtra("operator", operator);
                            myintent.putExtra("mobileno", mobileno);
                            myintent.putExtra("orderno", orderno);
                            myintent.putExtra("servicecharge",servCharge);
                            startActivity(myintent);
                            finish();
                            Log.e("send to", "TxnSummaryActivity");
                        }
                }
            }else{
                //receive response
                // status is field 0 for recharge services, field 5 for utility payments
                if(parts.length >= 3) {
                    sMsg = parts[1];
                    if(serv <=3) transac_status = parts[0];
                    else if (parts.length > 5) transac_status = parts[5];
                    String ServiceType = "";
                    if (serv == 1) ServiceType = "Mobile";
                    else if (serv == 2) ServiceType = "Dth";
                    else if (serv == 3) ServiceType = "Mobile Bill Payment";
                    else if (serv == 4) ServiceType = "Electricity Payment";
                    else if (serv == 5) ServiceType = "Gas Payment";
                    else if (serv == 6) ServiceType = "LandlinePayment";

                    // Unlike the first-step failure, this summary keeps the original netamount and
                    // servCharge and sends no promoAmount extra.
                    Intent myintent = new Intent(wvContext, TxnSummaryActivity.class);
                    myintent.putExtra("status", transac_status);
                    SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    myintent.putExtra("txndt", dateformat.format(new Date()));
                    myintent.putExtra("servicetype", ServiceType);
                    myintent.putExtra("amount", amount);
                    myintent.putExtra("netamount", netamount);
                    myintent.putExtra("operator", operator);
                    myintent.putExtra("mobileno", mobileno);
                    myintent.putExtra("orderno", orderno);
                    myintent.putExtra("servicecharge", servCharge);
                    startActivity(myintent);
                    finish();
                }else{
                    // With fewer than three parts, e.g. "0~error" from a failed second request,
                    // the status stays "0" and the summary is still shown with the original
                    // amounts.
                    if (parts.length > 2) sMsg = parts[2];
                    if (parts.length > 5) transac_status = parts[5];
                    String ServiceType = "";
                    SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    if (serv == 1) ServiceType = "Mobile";
                    else if (serv == 2) ServiceType = "Dth";
                    else if (serv == 3) ServiceType = "Mobile Bill Payment";
                    else if (serv == 4) ServiceType = "Electricity Payment";
                    else if (serv == 5) ServiceType = "Gas Payment";
                    else if (serv == 6) ServiceType = "LandlinePayment";

                    // Builds the same summary extras as the branch above, so TxnSummaryActivity
                    // gets one format whatever the reply shape.
                    Intent myintent = new Intent(wvContext, TxnSummaryActivity.class);
                    myintent.putExtra("txndt", dateformat.format(new Date()));
                    myintent.putExtra("status", transac_status);
                    myintent.putExtra("servicetype", ServiceType);
                    myintent.putExtra("amount", amount);
                    myintent.putExtra("netamount", netamount);
                    myintent.putExtra("operator", operator);
                    myintent.putExtra("mobileno", mobileno);
                    myintent.putExtra("orderno", orderno);
                    myintent.putExtra("servicecharge", servCharge);
                    startActivity(myintent);
                    finish();
                }
            }
        }
    }
}
