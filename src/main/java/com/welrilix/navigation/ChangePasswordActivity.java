/*
 * Lets a signed-in user change their password: the submit button checks three password fields,
 * builds a tilde-joined payload, passes it through CryptoUtil.MaskData and sends it as a GET query
 * to the UpdatePassword handler on a background task. The click handler and HttpAsyncTask share
 * state through activity fields: the handler fills url, and the task writes sResponse and reads it
 * back on the UI thread. The reply is split on "~" into a status code and a message, which is
 * shown inline, in txtMsg on success, or in a CustomDialog for session or upgrade codes.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

public class ChangePasswordActivity extends AppCompatActivity
{
    Context cpContext= this;
    TextView txtOldPwd,txtReTypeNewPwd,txtNewPwd,txtMsg;
    Button btnSubmit;
    TextView lblMsg;
    String sid="",cid="";
    String version="";
    String oldpwd = "";
    String newpwd= "";
    String url = "";
    ProgressDialog pDialog;
    String sResponse = "",sMsg="",ExtSeparator="",BaseUrl="";
    /**
     * Localized messages, loaded once in onCreate so the click handler and the background task can
     * show them without looking up resources again.
     */
    String sOldPwdReqd= "",sNewPwdReqd="",sRePwdReqd="",sRePwdMatch="",sWait="",sErrorOccurred="",sChkInternet="",sRequestError="",sOldPwdMatch="";
    /**
     * Used for both connect and read timeouts, so in milliseconds; parsed in onCreate, where a
     * non-integer resource would throw NumberFormatException.
     */
    int ReqTimeout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Drawable actionBarBackground = ContextCompat.getDrawable(cpContext, R.mipmap.action);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setBackgroundDrawable(actionBarBackground);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setLogo(R.mipmap.logo_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ExtSeparator = getResources().getString(R.string.ExtSeparator);
        BaseUrl = getResources().getString(R.string.BaseUrl);
        sOldPwdReqd = getResources().getString(R.string.OldPwdReqd);
        sNewPwdReqd = getResources().getString(R.string.NewPwdReqd);
        sRePwdReqd = getResources().getString(R.string.RePwdReqd);
        sRePwdMatch = getResources().getString(R.string.RePwdMatch);
        sOldPwdMatch = getResources().getString(R.string.OldPwdMatch);
        sWait = getResources().getString(R.string.Wait);
        sErrorOccurred = getResources().getString(R.string.ErrorOccurred);
        sChkInternet= getResources().getString(R.string.InternetConnectionLost);
        sRequestError = getResources().getString(R.string.request_error);
        // Must run before any request, because doInBackground reads ReqTimeout.
        ReqTimeout = Integer.parseInt(getResources().getString(R.string.Timeout));
        txtOldPwd= (TextView)findViewById(R.id.txtOldPwd);
        txtNewPwd= (TextView)findViewById(R.id.txtNewPwd);
        txtReTypeNewPwd= (TextView)findViewById(R.id.txtReTypeNewPwd);
        txtMsg= (TextView)findViewById(R.id.txtMsg);
        btnSubmit= (Button)findViewById(R.id.btnSubmit);
        lblMsg=(TextView)findViewById(R.id.lblMsg);
        // txtMsg is kept only for the success message, while lblMsg takes every validation and
        // error text, so both start hidden.
        txtMsg.setVisibility(View.GONE);
        lblMsg.setVisibility(View.INVISIBLE);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager inputManager = (InputMethodManager) ChangePasswordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus may return null, and then a null token is passed, so the
                // keyboard is only hidden when some view has focus.
                inputManager.hideSoftInputFromWindow((null == ChangePasswordActivity.this.getCurrentFocus()) ? null : ChangePasswordActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Each field is trimmed first, so only inner spaces are rejected: " abc " becomes
                // "abc" and passes, while "ab c" fails the contains check below. Checks run in
                // order (old, new, re-typed), and only the first failure is shown, clearing just
                // that field.
                String oldPwd = txtOldPwd.getText().toString().trim();
                if (oldPwd.length() == 0) {
                    lblMsg.setText(sOldPwdReqd);
                    lblMsg.setVisibility(View.VISIBLE);
                    txtOldPwd.setText("");
                } else if (oldPwd.contains(" ")) {
                    lblMsg.setText("Old password should not allow space");
                    lblMsg.setVisibility(View.VISIBLE);
                    txtOldPwd.setText("");
                } else {
                    String NewPwd = txtNewPwd.getText().toString().trim();
                    if (NewPwd.length() == 0) {
                        lblMsg.setText(sNewPwdReqd);
                        lblMsg.setVisibility(View.VISIBLE);
                        txtNewPwd.setText("");
                    } else if (NewPwd.contains(" ")) {
                        lblMsg.setText("New password should not allow space");
                        lblMsg.setVisibility(View.VISIBLE);
                        txtNewPwd.setText("");
                    } else {
                        String ReTypePwd = txtReTypeNewPwd.getText().toString().trim();
                        if (ReTypePwd.length() == 0) {
                            lblMsg.setText(sRePwdReqd);
                            lblMsg.setVisibility(View.VISIBLE);
                            txtReTypeNewPwd.setText("");
                        } else if (ReTypePwd.contains(" ")) {
                            lblMsg.setText("Re-Enter password should not allow space");
                            lblMsg.setVisibility(View.VISIBLE);
                            txtReTypeNewPwd.setText("");
                        } else if (!ReTypePwd.equals(NewPwd)) {
                            lblMsg.setText(sRePwdMatch);
                            lblMsg.setVisibility(View.VISIBLE);
                        } else if (oldPwd.equalsIgnoreCase(NewPwd)) {
                            lblMsg.setText(sOldPwdMatch);
                            lblMsg.setVisibility(View.VISIBLE);
                        } else {
                            lblMsg.setVisibility(View.INVISIBLE);
                            // sid and cid come from the "MyAuth" preferences and default to empty
                            // strings, which are still sent if the user has no stored session.
                            SharedPreferences pref = ChangePasswordActivity.this.getApplicationContext().getSharedPreferences("MyAuth", ChangePasswordActivity.this.MODE_PRIVATE);
                            sid = pref.getString("sid", "");
                            cid = pref.getString("cid", "");
                            version = "";
                            try {
                                PackageInfo pInfo = ChangePasswordActivity.this.getPackageManager().getPackageInfo(ChangePasswordActivity.this.getPackageName(), 0);
                                version = pInfo.versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            oldpwd = oldPwd;
                            newpwd = NewPwd;
                            // Tilde-joined payload: with cid "C", sid "S", version "2.0", old "a"
                            // and new "b" it is "C~S~2.0~a~b". The earlier no-space checks do not
                            // exclude "~" from the passwords.
                            String ToEncrypt = cid + "~" + sid + "~" + version + "~" + oldpwd + "~" + newpwd;
                            CryptoProps objCryptoProps = new CryptoProps();
                            objCryptoProps.setRawData(ToEncrypt);
                            String Encrypted = CryptoUtil.MaskData(objCryptoProps);
                            // objCryptoProps.Key is read only after MaskData has returned, and is
                            // appended after ExtSeparator so both travel in the single q
                            // parameter.
                            Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;

                            // Stored in the url field instead of passed to execute(), because
                            // HttpAsyncTask reads it from the activity on its worker thread.
                            url = BaseUrl + "UpdatePassword.ashx?q=" + Encrypted;
                            ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext()
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                            // Without a connection no task starts and no progress dialog appears;
                            // only the message is shown.
                            if (Utility.hasConnection(conMgr)) {
                                new HttpAsyncTask().execute();
                            } else {
                                lblMsg.setText(sChkInternet);
                                lblMsg.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs one request per click. The progress dialog is shown before the work and dismissed after
     * it, and sResponse carries the result between threads.
     */
    private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pDialog = new ProgressDialog(ChangePasswordActivity.this);
            pDialog.setMessage(sWait);
            // Not cancelable, so the user cannot leave the dialog while the request is still
            // running.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            InputStream in = null;
            try
            {
                // Only spaces are percent-encoded here; any other characters in the masked query
                // are sent as they are.
                URL url_connect = new URL(url.replace(" ", "%20"));
                URLConnection urlConn = url_connect.openConnection();
                // openConnection returns a general URLConnection, and a non-HTTP scheme is turned
                // into an IOException so that it falls into the catch below.
                if (!(urlConn instanceof HttpURLConnection))
                    throw new IOException ("URL is not an Http URL");
                HttpURLConnection httpConn = (HttpURLConnection)urlConn;
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setRequestMethod("GET");
                httpConn.setConnectTimeout(ReqTimeout);
                httpConn.setReadTimeout(ReqTimeout);
                // Any status other than 200 gives the same "0~" error string as a thrown
                // exception, so the UI cannot tell the two cases apart.
                if(httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line = null;
                    StringBuilder responseBuilder = new StringBuilder();
                    // readLine drops line breaks, so a multi-line reply is joined into one string
                    // before DeMaskData gets it.
                    while ((line = reader.readLine()) != null)
                        responseBuilder.append(line);
                    in.close();
                    sResponse = responseBuilder.toString();
                    CryptoProps objCryptoProps = new CryptoProps();
                    objCryptoProps.RawDataEncrypted = sResponse;
                    sResponse = CryptoUtil.DeMaskData(objCryptoProps);
                }
                else {
                    sResponse = "0~"+sRequestError;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                sResponse = "0~"+sRequestError;
            } finally {
                if (in != null) {
                    try {in.close();}
                    catch (Exception ec) {
                        ec.printStackTrace();
                        // A failure while closing overwrites even a good decoded response with the
                        // error string.
                        sResponse = "0~"+sRequestError;
                    }
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // String.split drops trailing empty parts, so "1~" yields one element and "1~a~b"
            // yields three. Either way the length check below skips them and nothing is shown,
            // though the dialog is still dismissed.
            String[] sArr = sResponse.split("~");

            if (sArr.length == 2) {
                // Code "1" means success, and the server's message goes to txtMsg, the view kept
                // for success.
                if(sArr[0].equalsIgnoreCase("1")) {
                    sMsg = sArr[1];
                    txtMsg.setText(sMsg);
                    txtMsg.setVisibility(View.VISIBLE);
                }
                else {
                    boolean sessionFlag = false;
                    boolean upgradeFlag = false;
                    sMsg = sArr[1];
                    // Any other code is compared with the Session_Code and Upgrade_Code resources;
                    // only those two open a CustomDialog, with a flag telling it which case
                    // applies.
                    if (sArr[0].equalsIgnoreCase(ChangePasswordActivity.this.getResources().getString(R.string.Session_Code))) {
                        sessionFlag = true;
                    }
                    else if (sArr[0].equalsIgnoreCase(ChangePasswordActivity.this.getResources().getString(R.string.Upgrade_Code))) {
                        upgradeFlag = true;
                    }
                    if(sessionFlag || upgradeFlag) {
                        CustomDialog cdd = new CustomDialog(sMsg, ChangePasswordActivity.this, sessionFlag, upgradeFlag);
                        cdd.show();
                    }
                    else {
                        // Every other code, including the local "0~" errors, ends up here as
                        // inline text under the form.
                        lblMsg.setVisibility(View.VISIBLE);
                        lblMsg.setText(sMsg);
                    }
                }
            }
        }
    }
}
