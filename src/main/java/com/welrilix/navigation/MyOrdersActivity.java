/*
 * Fetches the stored user's order history as soon as the activity is created, with no user action.
 * onCreate masks "cid~sid~version" with CryptoUtil and starts HttpAsyncTask on the MyOrders.ashx
 * URL. onPostExecute reads the reply as one flat "~" list: a status code, an order count, then one
 * group per order laid out in ORDER_KEYS order. Each group becomes a HashMap for
 * MyOrdersListAdapter. Other codes lead to a session or upgrade dialog, or to a message in the
 * label.
 */
package com.welrilix.navigation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrilix.R;
import com.welrilix.transact.MyOrdersListAdapter;
import com.welrilix.utilites.CryptoProps;
import com.welrilix.utilites.CryptoUtil;
import com.welrilix.utilites.CustomDialog;
import com.welrilix.utilites.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class MyOrdersActivity extends AppCompatActivity {
    Context moContext = this;
    // The fields of one order, in the order the server sends them.
    static final String[] ORDER_KEYS = {"date", "service", "orderno", "operator", "status", "mobileno", "amount",
            "promocode", "promoamount", "payamount", "servcharge", "billingunit", "processingcycle"};

    ListView lvOrders;
    TextView lblMsg;
    ProgressDialog pDialog;
    int ReqTimeout;
    /**
     * url passes from onCreate to the background task, and strResponse passes from doInBackground
     * to onPostExecute.
     */
    String url = "", strResponse = "", cid = "", sid = "", version = "", ExtSeparator = "", BaseUrl = "";
    String sWait = "", sChkInternet = "", sRequestError = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);
        Drawable d = ContextCompat.getDrawable(moContext, R.mipmap.action);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setBackgroundDrawable(d);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setLogo(R.mipmap.logo_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ExtSeparator = getResources().getString(R.string.ExtSeparator);
        BaseUrl = getResources().getString(R.string.BaseUrl);
        sWait = getResources().getString(R.string.Wait);
        sChkInternet = getResources().getString(R.string.InternetConnectionLost);
        sRequestError = getResources().getString(R.string.request_error);
        // This screen uses the Timeout string for the timeouts, not SplashTimeout.
        ReqTimeout = Integer.parseInt(getResources().getString(R.string.Timeout));

        lvOrders = (ListView) findViewById(R.id.lvOrders);
        lblMsg = (TextView) findViewById(R.id.lblMsg);
        // GONE lets the list use all the space until a message has to be shown.
        lblMsg.setVisibility(View.GONE);

        // cid and sid default to "" when MyAuth holds none, and the request is still sent with the
        // empty values.
        SharedPreferences AuthPref = getApplicationContext().getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
        cid = AuthPref.getString("cid", "");
        sid = AuthPref.getString("sid", "");
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only the identity and app version are sent; no filter or page is included.
        String ToEncrypt = cid + "~" + sid + "~" + version;
        CryptoProps objCryptoProps = new CryptoProps();
        objCryptoProps.setRawData(ToEncrypt);
        String Encrypted = CryptoUtil.MaskData(objCryptoProps);
        Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;
        url = BaseUrl + "MyOrders.ashx?q=" + Encrypted;

        if (Utility.hasConnection((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            // The request starts each time onCreate runs, so every new instance of the activity
            // fetches the list again.
            new HttpAsyncTask().execute();
        } else {
            lblMsg.setText(sChkInternet);
            lblMsg.setVisibility(View.VISIBLE);
        }
    }

    private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(MyOrdersActivity.this);
            pDialog.setMessage(sWait);
            pDialog.setCancelable(false);
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses the
            // dialog.
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            InputStream in = null;
            try {
                // Spaces are the only characters escaped before the URL is parsed.
                URL url_connect = new URL(url.replace(" ", "%20"));
                URLConnection urlConn = url_connect.openConnection();
                if (!(urlConn instanceof HttpURLConnection)) {
                    throw new IOException("URL is not an Http URL");
                }
                HttpURLConnection httpConn = (HttpURLConnection) urlConn;
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setRequestMethod("GET");
                httpConn.setConnectTimeout(ReqTimeout);
                httpConn.setReadTimeout(ReqTimeout);
                // Any status other than 200 produces the same local error string as an exception
                // does.
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder responseBuilder = new StringBuilder();
                    String line = null;
                    // readLine drops line breaks, so a multi-line body reaches DeMaskData as one
                    // joined string.
                    while ((line = reader.readLine()) != null) {
                        responseBuilder.append(line);
                    }
                    in.close();
                    strResponse = responseBuilder.toString();
                    CryptoProps objCryptoProps = new CryptoProps();
                    objCryptoProps.RawDataEncrypted = strResponse;
                    strResponse = CryptoUtil.DeMaskData(objCryptoProps);
                } else {
                    strResponse = "0~" + sRequestError;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Every failure lands here, including one thrown by DeMaskData.
                strResponse = "0~" + sRequestError;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ec) {
                        ec.printStackTrace();
                        // A failed close replaces even a decoded reply with the error string.
                        strResponse = "0~" + sRequestError;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (pDialog.isShowing())
                pDialog.dismiss();
            Log.e("MyOrders response", strResponse);
            // empty values are allowed, so the empty fields are kept
            String[] sArr = strResponse.split("~", -1);
            // With the -1 limit, empty fields keep their places. In "1~1~...~", the last empty
            // value still counts as a field, so the positions of later fields do not shift.
            if (sArr.length >= 2) {
                if (sArr[0].equalsIgnoreCase("1")) {
                    // The count sets how many 13-field groups are read. A count of 2 reads indices
                    // 2 to 14 for the first order and 15 to 27 for the second.
                    int count = Integer.parseInt(sArr[1]);
                    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < count; i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        for (int k = 0; k < ORDER_KEYS.length; k++) {
                            // Field k of order i sits at 2 + i*13 + k. The first key of the second
                            // order (i=1, k=0) is at index 15.
                            map.put(ORDER_KEYS[k], sArr[2 + i * ORDER_KEYS.length + k]);
                        }
                        list.add(map);
                    }
                    // A count of 0 builds an empty list, and a fixed text is shown instead of an
                    // adapter.
                    if (list.size() == 0) {
                        lblMsg.setText("No orders yet.");
                        lblMsg.setVisibility(View.VISIBLE);
                    } else {
                        lvOrders.setAdapter(new MyOrdersListAdapter(list, MyOrdersActivity.this));
                    }
                } else {
                    // Any code other than "1" carries its message in the second field.
                    String smsg = sArr[1];
                    boolean sessionFlag = false;
                    boolean upgradeFlag = false;
                    if (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Session_Code))) {
                        sessionFlag = true;
                    } else if (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code))) {
                        upgradeFlag = true;
                    }
                    if (sessionFlag || upgradeFlag) {
                        CustomDialog cdd = new CustomDialog(smsg, MyOrdersActivity.this, sessionFlag, upgradeFlag);
                        cdd.show();
                    } else {
                        // Codes other than session and upgrade, including the local "0", show
                        // their message in the label.
                        lblMsg.setText(smsg);
                        lblMsg.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
