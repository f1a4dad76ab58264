/*
 * Lets a signed-in user send a support request and shows the server's reply on the same screen.
 * onCreate reads texts, timeouts and the cid/sid pair from resources and preferences, fills the
 * subject spinner, and wires the submit button. A submit runs the checks in order, joins the
 * fields with "~", passes that string to CryptoUtil.MaskData, and puts the result in the query
 * string of a GET URL stored in the url field. HttpAsyncTask then fetches that URL off the main
 * thread, writes the unmasked reply to strResponse, and onPostExecute splits it into a code and a
 * message to choose what the screen shows.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import java.util.HashMap;
import java.util.Locale;

public class SupportActivity extends AppCompatActivity  {
    Context supContext=this;

    /**
     * Set by the submit handler just before the task starts, and read by doInBackground, so it
     * always holds the URL of the latest submit.
     */
    String url="";
    /**
     * Written on the background thread and read in onPostExecute. AsyncTask runs these one after
     * the other, so no extra locking is needed.
     */
    String strResponse="";
    /**
     * Read from the "MyAuth" preferences, and "" when no value is stored. They are sent as the
     * first two fields of every request.
     */
    String cid="",sid="";
    String version="";
    String ExtSeparator="";
    String BaseUrl="";
    String sWait="";

    String sOrderNoReqd="",sContactNoReqd="",sFullNameReqd="",sFeedbackReqd="",sSubjectReqd="";
    String sErrorOccurred="",sChkInternet="";
    String orderno="";
    Button btnSubmit;
    ProgressDialog pDialog;
    int ReqTimeout;
    Spinner spnSubject;
    /**
     * Stays false until the spinner reports a subject whose text contains "general". While it is
     * false, an order number is required.
     */
    boolean isGeneral=false;
    String sRequestError="";
    TextView txtFullName,txtContactNo,txtOrderNo,txtFeedback;
    TextView lblMsg,lblSuccessMsg;
    LinearLayout lnlyMain;
    /**
     * Maps each subject label shown in the spinner to the id sent to the server as the query type.
     */
    HashMap<String, String> options;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        Drawable d=ContextCompat.getDrawable(supContext,R.mipmap.action);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setBackgroundDrawable(d);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setLogo(R.mipmap.logo_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ExtSeparator=getResources().getString(R.string.ExtSeparator);
        BaseUrl=getResources().getString(R.string.BaseUrl);

        sWait=getResources().getString(R.string.Wait);

        sSubjectReqd=getResources().getString(R.string.SubjectReqd);
        sOrderNoReqd=getResources().getString(R.string.OrderNoReqd);
        sContactNoReqd=getResources().getString(R.string.ContactNoReqd);
        sFullNameReqd=getResources().getString(R.string.FullNameReqd);
        sFeedbackReqd=getResources().getString(R.string.FeedbackReqd);
        sErrorOccurred=getResources().getString(R.string.ErrorOccurred);
        sChkInternet=getResources().getString(R.string.InternetConnectionLost);
        // Integer.parseInt throws NumberFormatException if the Timeout resource is not a plain
        // integer. The value is later used as both the connect and the read timeout in
        // milliseconds.
        ReqTimeout = Integer.parseInt(getResources().getString(R.string.Timeout));
        sRequestError=getResources().getString(R.string.request_error);

        SharedPreferences AuthPref = getApplicationContext().getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
        cid = AuthPref.getString("cid","");
        sid = AuthPref.getString("sid","");

        txtFullName=(TextView)findViewById(R.id.txtFullName);
        txtContactNo=(TextView)findViewById(R.id.txtContactNo);
        txtOrderNo=(TextView)findViewById(R.id.txtOrderNo);
        txtFeedback=(TextView)findViewById(R.id.txtFeedback);
        spnSubject=(Spinner)findViewById(R.id.spnSubject);
        lnlyMain=(LinearLayout)findViewById(R.id.lnlyMain);

        lblMsg=(TextView)findViewById(R.id.lblMsg);
        lblMsg.setVisibility(View.INVISIBLE);

        lblSuccessMsg=(TextView) findViewById(R.id.lblSuccessMsg);
        lblSuccessMsg.setVisibility(View.GONE);

        btnSubmit=(Button)findViewById(R.id.btnSubmit);
        // When the caller passes Flag=true, the order number from the "orderno" extra is filled in
        // and the field is disabled, so that number is the one submitted.
        Bundle extras= getIntent().getExtras();
        if (extras!=null) {
            boolean fromOrders = extras.getBoolean("Flag");
            if (fromOrders==true){
                orderno = extras.getString("orderno");
                txtOrderNo.setText(orderno);
                txtOrderNo.setEnabled(false);
            }
        }

        //version
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //subject
        options = new HashMap<String, String>();
        // The two arrays are paired by index, so IssuesValues needs at least as many entries as
        // IssuesKeys. If a key appears twice, the later value wins in the map.
        String[] IssuesKeys = getResources().getStringArray(R.array.issues_keys_arrays);
        String[] IssuesValues = getResources().getStringArray(R.array.issues_values_arrays);
        for(int i=0;i<IssuesKeys.length;i++){
            options.put(IssuesKeys[i],IssuesValues[i]);
        }
        spnSubject=(Spinner)findViewById(R.id.spnSubject);
        // The spinner shows only the keys. Their ids are looked up in options on submit.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
        dataAdapter.addAll(IssuesKeys);
        dataAdapter.setDropDownViewResource(R.layout.spinner_textview);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSubject.setAdapter(dataAdapter);

        spnSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Matches case-insensitively anywhere in the label, so any label such as "General
                // Query" counts as general.
                String st=spnSubject.getSelectedItem().toString().toLowerCase();
                isGeneral=st.contains("general");
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before the checks show their message. When no view has
                // focus, a null token is passed.
                InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(
                        (null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                String sFullName=txtFullName.getText().toString();
                String sContactNo=txtContactNo.getText().toString();
                // Only the order number is upper-cased with Locale.US and trimmed. The other
                // fields are sent as typed, with no trimming.
                String sOrderNo=txtOrderNo.getText().toString().toUpperCase(Locale.US).trim();
                String sFeedback=txtFeedback.getText().toString();
                String sSubject=spnSubject.getSelectedItem().toString();
                // The checks run in this order: subject, name, name format, contact, contact
                // format, then the order number for non-general subjects, and then feedback. Only
                // the first failure is shown, and nothing is sent.
                if (sSubject.contains("Select")){
                    lblMsg.setText(sSubjectReqd);
                    lblMsg.setVisibility(View.VISIBLE);
                }
                else if(sFullName.trim().length()==0){
                    lblMsg.setText(sFullNameReqd);
                    lblMsg.setVisibility(View.VISIBLE);
                }
               else if (!Utility.isAlphaSpace(sFullName.trim())) {
                    lblMsg.setText(getResources().getString(R.string.valid_name));
                    lblMsg.setVisibility(View.VISIBLE);
                } else if(sContactNo.trim().length()==0){
                    lblMsg.setText(sContactNoReqd);
                    lblMsg.setVisibility(View.VISIBLE);
                }
                else if (!Utility.isNumeric(sContactNo.trim())) {
                    lblMsg.setText(getResources().getString(R.string.valid_number));
                    lblMsg.setVisibility(View.VISIBLE);
                } else {
                    // The early returns skip the feedback check, so an order number error is shown
                    // even when the feedback is also empty.
                    if(!isGeneral){
                        if(sOrderNo.trim().length()==0)
                        {
                            lblMsg.setText(sOrderNoReqd);
                            lblMsg.setVisibility(View.VISIBLE);
                            return;
                        }else if (!Utility.isAlphaNumeric(sOrderNo.trim())) {
                            lblMsg.setText(getResources().getString(R.string.valid_order_number));
                            lblMsg.setVisibility(View.VISIBLE);
                            return;
                        }
                    }

                    if(sFeedback.trim().length()==0){
                        lblMsg.setText(sFeedbackReqd);
                        lblMsg.setVisibility(View.VISIBLE);
                    }
                    else{
                        lblMsg.setVisibility(View.INVISIBLE);
                        // If the label has no entry in options, this is null, and string joining
                        // turns it into the text "null".
                        String queryTypeId=options.get(sSubject);
                        //version
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            version = pInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Fields in order are cid, sid, version, type id, name, contact, feedback
                        // and order number. For example, a general query with an empty order
                        // number ends in "...~feedback~".
                        String ToEncrypt=cid+"~"+sid+"~"+version+"~"+queryTypeId+"~"+sFullName+"~"+sContactNo+"~"+sFeedback+"~"+sOrderNo;
                        CryptoProps objCryptoProps=new CryptoProps();
                        objCryptoProps.setRawData(ToEncrypt);
                        // The key that MaskData leaves in objCryptoProps.Key is appended after
                        // ExtSeparator, so the reply carries both the masked data and its key.
                        String Encrypted= CryptoUtil.MaskData(objCryptoProps);
                        Encrypted=Encrypted+ExtSeparator+objCryptoProps.Key;

                        url=BaseUrl+"Support.ashx?q="+Encrypted;

                        ConnectivityManager cm =(ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        // When offline, no task is started and only the lost-connection message is
                        // shown.
                        boolean isOnline = Utility.hasConnection(cm);
                        if(isOnline)
                        {
                            HttpAsyncTask pr = new HttpAsyncTask();
                            pr.execute();
                        }
                        else{
                            lblMsg.setText(sChkInternet);
                            lblMsg.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows a blocking progress dialog, performs the GET in doInBackground, and updates the views
     * in onPostExecute on the main thread.
     */
    private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(SupportActivity.this);
            pDialog.setMessage(sWait);
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            InputStream in = null;
            try {

                // Spaces are escaped as %20 before parsing. Other characters in the URL are left
                // as they are.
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
                // Any status other than 200 produces the same "0~" error reply as an exception
                // does.
                if(httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder responseBuilder = new StringBuilder();
                    String line = null;
                    // readLine drops the line breaks, so a multi-line body is joined into one
                    // string before it is unmasked.
                    while ((line = reader.readLine()) != null) {
                        responseBuilder.append(line);
                    }
                    in.close();
                    strResponse = responseBuilder.toString();
                    CryptoProps objCryptoProps=new CryptoProps();
                    objCryptoProps.RawDataEncrypted=strResponse;
                    strResponse= CryptoUtil.DeMaskData(objCryptoProps);
                }else {
                    strResponse="0~"+sRequestError;
                }
            } catch (Exception e) {
                e.printStackTrace();
                strResponse="0~"+sRequestError;
            } finally {
                // Closes the stream again when an exception occurred before the in.close() call in
                // the try block.
                if (in != null) {
                    try {
                        in.close();
                    }catch (Exception ec){
                        ec.printStackTrace();
                        strResponse="0~"+sRequestError;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(pDialog.isShowing())
                pDialog.dismiss();
            Log.e("Support response", strResponse);
            // For example, "1~Thanks" splits into ["1", "Thanks"]. A reply with fewer or more than
            // two parts changes nothing on screen except closing the dialog.
            String[] sArr=strResponse.split("~");
            if ((sArr.length==2)) {
                // Codes 1 and 2 are handled the same way: the message replaces the form, and the
                // form and the button are hidden.
                if (sArr[0].equalsIgnoreCase("1"))
                {
                    String smsg = sArr[1];
                    lblSuccessMsg.setText(smsg);
                    lblSuccessMsg.setVisibility(View.VISIBLE);
                    lnlyMain.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.GONE);
                }else if (sArr[0].equalsIgnoreCase("2")){
                    String smsg = sArr[1];
                    lblSuccessMsg.setText(smsg);
                    lblSuccessMsg.setVisibility(View.VISIBLE);
                    lnlyMain.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.GONE);
                }
                else{
                    // Other codes are compared with the Session_Code and Upgrade_Code resources. A
                    // match opens CustomDialog with the flag set, and any other code, including
                    // the local "0", shows the message under the form.
                    String smsg = sArr[1];
                    lblSuccessMsg.setVisibility(View.GONE);
                    boolean sessionFlag=false;
                    boolean upgradeFlag=false;
                    if(sArr[0].equalsIgnoreCase(getResources().getString(R.string.Session_Code))){
                        sessionFlag=true;
                    }else if(sArr[0].equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code))){
                        upgradeFlag=true;
                    }
                    if(sessionFlag||upgradeFlag) {
                        CustomDialog cdd = new CustomDialog(smsg, SupportActivity.this,sessionFlag,upgradeFlag);
                        cdd.show();

                    }
                    else {
                        lblMsg.setText(smsg);
                        lblMsg.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
