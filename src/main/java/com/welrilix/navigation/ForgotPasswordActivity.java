/*
 * Sends a password-reset request for an entered email address and shows the server's answer. The
 * click handler checks the email, masks "version~email" with CryptoUtil, builds the
 * ForgotPassword.ashx URL in the url field and starts HttpAsyncTask. The task stores the decoded
 * reply or a local error in strResponse for onPostExecute. Only the upgrade code opens a dialog;
 * every other reply, success included, appears in the label.
 */
package com.welrilix.navigation;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welrilix.R;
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

public class ForgotPasswordActivity extends AppCompatActivity {
    Context fpContext = this;
    EditText txtEmail;
    TextView lblMsg;
    Button btnSubmit;
    ProgressDialog pDialog;
    int ReqTimeout;
    /**
     * url passes from the click handler to the background task, and strResponse passes from
     * doInBackground to onPostExecute. Each request overwrites both.
     */
    String url = "", strResponse = "", version = "", ExtSeparator = "", BaseUrl = "";
    String sEmailIdReqd = "", sInvalidEmailId = "", sWait = "", sChkInternet = "", sRequestError = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        Drawable d = ContextCompat.getDrawable(fpContext, R.mipmap.action);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setBackgroundDrawable(d);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setLogo(R.mipmap.logo_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ExtSeparator = getResources().getString(R.string.ExtSeparator);
        BaseUrl = getResources().getString(R.string.BaseUrl);
        sEmailIdReqd = getResources().getString(R.string.EmailIdReqd);
        sInvalidEmailId = getResources().getString(R.string.InvalidEmailId);
        sWait = getResources().getString(R.string.Wait);
        sChkInternet = getResources().getString(R.string.InternetConnectionLost);
        sRequestError = getResources().getString(R.string.request_error);
        // This screen uses the Timeout string for the timeouts, not SplashTimeout.
        ReqTimeout = Integer.parseInt(getResources().getString(R.string.Timeout));

        txtEmail = (EditText) findViewById(R.id.txtEmail);
        lblMsg = (TextView) findViewById(R.id.lblMsg);
        lblMsg.setVisibility(View.INVISIBLE);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is both validated and sent.
                String sEmail = txtEmail.getText().toString().trim();
                // the same checks as the login screen
                if (sEmail.length() == 0) {
                    lblMsg.setText(sEmailIdReqd);
                    lblMsg.setVisibility(View.VISIBLE);
                } else if (!LoginActivity.isValidEmail(sEmail)) {
                    lblMsg.setText(sInvalidEmailId);
                    lblMsg.setVisibility(View.VISIBLE);
                } else {
                    // Hides any earlier message before a new request.
                    lblMsg.setVisibility(View.INVISIBLE);
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        // If the lookup fails, version keeps its previous value, which is "" on
                        // the first press.
                        version = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // The payload carries no cid or sid, so the request does not depend on a
                    // stored login.
                    String ToEncrypt = version + "~" + sEmail;
                    CryptoProps objCryptoProps = new CryptoProps();
                    objCryptoProps.setRawData(ToEncrypt);
                    String Encrypted = CryptoUtil.MaskData(objCryptoProps);
                    // The key is appended after ExtSeparator so the masked data and its key travel
                    // together in the single q parameter.
                    Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;
                    url = BaseUrl + "ForgotPassword.ashx?q=" + Encrypted;

                    // Without a connection, no request starts and the lost-connection text is
                    // shown.
                    if (Utility.hasConnection((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                        new HttpAsyncTask().execute();
                    } else {
                        lblMsg.setText(sChkInternet);
                        lblMsg.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ForgotPasswordActivity.this);
            pDialog.setMessage(sWait);
            pDialog.setCancelable(false);
            // Not cancelable, so the form stays blocked until onPostExecute dismisses the dialog.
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
            Log.e("ForgotPassword response", strResponse);
            // split drops trailing empty fields. A reply with fewer than two parts changes nothing
            // on screen.
            String[] sArr = strResponse.split("~");
            if (sArr.length >= 2) {
                String smsg = sArr[1];
                // Only the upgrade code opens a dialog, with the session flag false and the
                // upgrade flag true. The session code is not checked here and goes to the label.
                if (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code))) {
                    CustomDialog cdd = new CustomDialog(smsg, ForgotPasswordActivity.this, false, true);
                    cdd.show();
                } else {
                    // Success messages and server errors alike appear in the label, including the
                    // local "0~" error.
                    lblMsg.setText(smsg);
                    lblMsg.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
