/*
 * This fragment runs a data-card recharge or bill-pay form. On creation it loads localized strings
 * and, if the launching intent carries extras, prefills the form and may show a CustomDialog. The
 * prepaid/postpaid choice swaps the operator list and the amount format, and the operator choice
 * shows or hides the top-up/special options. Proceed validates the input; a logged-out user has
 * the order saved under "order" in MyPref and is sent to LoginActivity, while a logged-in user's
 * masked payload is sent by HttpAsyncTask, whose reply either opens OrderSummaryActivity or shows
 * a message. The click handler fills shared fields such as url, sService and sAmount, and the task
 * reads them later, so the task must only start after those fields are set.
 */
package com.welrilix.dashboard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrilix.R;
import com.welrilix.navigation.LoginActivity;
import com.welrilix.transact.OrderSummaryActivity;
import com.welrilix.utilites.CryptoProps;
import com.welrilix.utilites.CryptoUtil;
import com.welrilix.utilites.CustomDialog;
import com.welrilix.utilites.UserSessionManager;
import com.welrilix.utilites.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DataCard extends Fragment {
    /**
     * Set only from the launching intent's extras when "Flag" is true, and used only to prefill
     * the form.
     */
    String mobileno = "", amount = "", operator = "", service = "";
    UserSessionManager session;
    Button btn;
    /**
     * Parsed from the SplashTimeout string resource and used in milliseconds as both the connect
     * and read timeout; parseInt throws if that resource is not a plain integer.
     */
    int ReqTimeout;

    String sEmailIdReqd = "", sPasswordReqd = "", sInvalidEmailId = "", sMobileNoReqd = "";
    String sInvalidMobileNo = "", sAmountReqd = "", sInvalidAmount = "", sSelectOperator = "";
    String sMobile = "", sBillPay = "", sTopup = "", sSpecial = "", sWait = "", sServiceUnavailable = "", sErrorOccurred = "";
    String sChkInternet = "", sRequestError = "";
    /**
     * Filled by the Proceed handler and read again by HttpAsyncTask.onPostExecute to build the
     * order summary, so a second click before the reply arrives overwrites what the first reply
     * will store.
     */
    String ExtSeparator = "", BaseUrl = "", sService = "", sOperator = "", sMobileNo = "", sAmount = "";
    /**
     * serv is 1 for prepaid and 3 for postpaid; if neither button is checked it keeps its previous
     * value.
     */
    String opproduct = "", cid="", sid = "";int serv = 0; String version = "";
    /**
     * url is written by the click handler and read by doInBackground on the worker thread; sMsg
     * holds the message part of the last reply.
     */
    String url = "", sMsg = "";
    TextView txtMobileNo, txtAmount, lblMsg; RadioButton radTopUp, radSpecial;
    ProgressDialog pDialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle
            savedInstanceState) {
        sEmailIdReqd = getResources().getString(R.string.EmailIdReqd);
        sPasswordReqd = getResources().getString(R.string.PasswordReqd);
        sInvalidEmailId = getResources().getString(R.string.InvalidEmailId);
        sMobileNoReqd = getResources().getString(R.string.MobileNoReqd);
        sInvalidMobileNo = getResources().getString(R.string.InvalidMobileNo);
        sAmountReqd = getResources().getString(R.string.AmountReqd);
        sInvalidAmount = getResources().getString(R.string.InvalidAmount);
        sSelectOperator = getResources().getString(R.string.SelectOperator);
        sMobile = getResources().getString(R.string.Mobile);
        sBillPay = getResources().getString(R.string.BillPay);
        sTopup = getResources().getString(R.string.Topup);
        sSpecial = getResources().getString(R.string.Special);
        sWait = getResources().getString(R.string.Wait);
        ExtSeparator = getResources().getString(R.string.ExtSeparator);
        BaseUrl = getResources().getString(R.string.BaseUrl);
        sServiceUnavailable = getResources().getString(R.string.ServiceUnavailable);
        sErrorOccurred = getResources().getString(R.string.ErrorOccurred);
        sChkInternet = getResources().getString(R.string.InternetConnectionLost);
        sRequestError = getResources().getString(R.string.request_error);
        ReqTimeout = Integer.parseInt(getResources().getString(R.string.SplashTimeout));

        View rootView = inflater.inflate(R.layout.activity_data_card, container, false);
        final RadioButton radPrepaid = (RadioButton) rootView.findViewById(R.id.radioPrepaid);
        final RadioButton radPostpaid = (RadioButton) rootView.findViewById(R.id.radioPostpaid);

        final RadioGroup radGrpProdType = (RadioGroup) rootView.findViewById(R.id.radProdType);
        RadioGroup radService = (RadioGroup) rootView.findViewById(R.id.radioService);
        final Spinner spnOperator = (Spinner) rootView.findViewById(R.id.spnOperator);
        radTopUp = (RadioButton) rootView.findViewById(R.id.radTopUp);
        radSpecial = (RadioButton) rootView.findViewById(R.id.radSpecial);
        txtMobileNo = (TextView) rootView.findViewById(R.id.txtdataNo);
        txtAmount = (TextView) rootView.findViewById(R.id.txtAmount);
        lblMsg = (TextView) rootView.findViewById(R.id.lblMsg);
        // Stays hidden until a validation error, a connectivity error or a server message has to
        // be shown.
        lblMsg.setVisibility(View.INVISIBLE);
        radPrepaid.setChecked(true);
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("Flag")) {
                service = extras.getString("service");
                mobileno = extras.getString("mobileno");
                amount = extras.getString("amount");
                operator = extras.getString("operator");

                // For a prefilled "mobile" order the decimal part is dropped, because prepaid
                // amounts are whole numbers: "199.50" loses ".50" to the first regex and becomes
                // "199", and the second regex removes a bare dot such as the one in "199.".
                if (service.equalsIgnoreCase("mobile")) {
                    txtMobileNo.setText(mobileno);
                    radPrepaid.setChecked(true);
                    // The service listener is registered further down, so checking a radio button
                    // here does not replace the adapter, and the position is looked up in the
                    // adapter the layout gave the spinner.
                    ArrayAdapter myAdap = (ArrayAdapter) spnOperator.getAdapter(); //cast to an ArrayAdapter
                    int spinnerPosition = myAdap.getPosition(operator);
                    //set the default according to value
                    spnOperator.setSelection(spinnerPosition);
                    amount = amount.replaceAll("\\.\\d+", "");
                    amount = amount.replaceAll("\\.", "");
                    txtAmount.setFilters(new InputFilter[] {
                            new InputFilter.LengthFilter(5)
                    });
                    txtAmount.setText(amount);
                } else if (service.equalsIgnoreCase("bill pay")) {
                    txtMobileNo.setText(mobileno);
                    radPostpaid.setChecked(true);
                    ArrayAdapter myAdap = (ArrayAdapter) spnOperator.getAdapter(); //cast to an ArrayAdapter
                    int spinnerPosition = myAdap.getPosition(operator);
                    //set the default according to value
                    spnOperator.setSelection(spinnerPosition);
                    // Bill-pay amounts keep their decimals and allow up to 8 characters, against 5
                    // digits for prepaid.
                    txtAmount.setFilters(new InputFilter[] {
                            new InputFilter.LengthFilter(8)
                    });
                    txtAmount.setText(amount);
                }
            }
            // A showDialog value of 1 or 3 opens a CustomDialog; msgcode is compared with the
            // upgrade code first and then with the session code, and any other code opens the
            // dialog with both flags false.
            if(extras.getInt("showDialog") == 1 || extras.getInt("showDialog") == 3){
                String ChkServiceMessage = extras.getString("ChkServiceMessage");
                boolean upgradeFlag = false;
                boolean sessionFlag = false;
                if(extras.getString("msgcode").equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code))){
                    upgradeFlag = true;
                }else if(extras.getString("msgcode").equalsIgnoreCase(getResources().getString(R.string.Session_Code))){
                    sessionFlag = true;
                }
                CustomDialog cdd = new CustomDialog(ChkServiceMessage, getActivity(),sessionFlag,upgradeFlag);
                cdd.show();
            }
        } else {
            radPrepaid.setChecked(true);
        }
        // Hidden until the operator listener finds an operator that offers a top-up or special
        // choice on prepaid.
        radGrpProdType.setVisibility(View.GONE);
        session = new UserSessionManager(getActivity());
        radService.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button is found in the activity by its id, and the branch depends on
                // whether its text reads "prepaid", ignoring case.
                RadioButton rdb = (RadioButton) getActivity().findViewById(checkedId);
                if (rdb.getText().toString().equalsIgnoreCase("prepaid")) {
                    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.mobile_operator_arrays, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spnOperator.setAdapter(adapter);
                    // Switching to prepaid drops any fraction, so "150.00" becomes "150", and the
                    // field then takes digits only.
                    if (txtAmount.getText().toString().contains(".")) {
                        txtAmount.setText(txtAmount.getText().toString().replaceAll("\\.\\d+", ""));
                    }
                    txtAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.billpay_operator_arrays, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spnOperator.setAdapter(adapter);
                    txtAmount.setFilters(new InputFilter[] {
                            new InputFilter.LengthFilter(8)
                    });
                    // Switching to bill pay adds ".00" to a non-empty whole amount, so "150"
                    // becomes "150.00"; an empty field stays empty, and decimal input is allowed.
                    if(!txtAmount.getText().toString().contains(".") && !txtAmount.getText().toString().equalsIgnoreCase(""))
                        txtAmount.setText(txtAmount.getText().toString()+".00");
                    txtAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }

            }
        });

        spnOperator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard after an operator is picked; when nothing has focus,
                // null is passed in place of a window token.
                inputManager.hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                String st = spnOperator.getSelectedItem().toString().toLowerCase();
                // Only these five operators, and only on prepaid, show the product-type group,
                // with Top-up checked by default; every other case hides the group.
                if (st.equalsIgnoreCase("bsnl") || st.equalsIgnoreCase("mtnl") || st.equalsIgnoreCase("tata docomo") || st.equalsIgnoreCase("videocon") || st.equalsIgnoreCase("uninor")) {
                    if (radPrepaid.isChecked()) {
                        radGrpProdType.setVisibility(View.VISIBLE);
                        radTopUp.setChecked(true);
                    } else {
                        radGrpProdType.setVisibility(View.GONE);
                    }
                } else {
                    radGrpProdType.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do Nothing
            }
        });
        btn = (Button) rootView.findViewById(R.id.btnProceed);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                boolean LoggedIn = session.isUserLoggedIn();
                boolean bPostpaid = radPostpaid.isChecked();
                boolean bPrepaid = radPrepaid.isChecked();
                // The two buttons share a radio group, so at most one of these blocks runs,
                // setting serv and the service label together.
                if (bPostpaid) {
                    serv = 3;
                    sService = sBillPay;
                }
                if (bPrepaid) {
                    serv = 1;
                    sService = sMobile;
                }
                sOperator = spnOperator.getSelectedItem().toString();
                sMobileNo = txtMobileNo.getText().toString().trim();
                sAmount = txtAmount.getText().toString().trim();
                // The product defaults to top-up; for postpaid it is then overwritten with
                // "Mobile" whatever the radio buttons show.
                opproduct = sTopup;
                if (radTopUp.isChecked()) {
                    opproduct = sTopup;
                } else if (radSpecial.isChecked()) {
                    opproduct = sSpecial;
                }

                if (bPostpaid) {
                    opproduct = "Mobile";
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Error");
                alert.setPositiveButton("OK", null);
                // The checks run in this order and only the first failure is reported. For
                // example, "98765" fails the length check, and "0987654321" passes the length
                // check but fails the first-digit check.
                if (sMobileNo.length() == 0) {
                    lblMsg.setText(sMobileNoReqd);
                    lblMsg.setVisibility(View.VISIBLE);
                } else if (sMobileNo.length() < 10) {
                    lblMsg.setText(sInvalidMobileNo);
                    lblMsg.setVisibility(View.VISIBLE);
                } else if (sMobileNo.startsWith("0") || sMobileNo.startsWith("+") || sMobileNo.startsWith("1") || sMobileNo.startsWith("2")) {
                    lblMsg.setText(sInvalidMobileNo);
                    lblMsg.setVisibility(View.VISIBLE);
                } else if (sOperator.contains("Select")) {
                    lblMsg.setText(sSelectOperator);
                    lblMsg.setVisibility(View.VISIBLE);
                } else if (sAmount.length() == 0) {
                    lblMsg.setText(sAmountReqd);
                    lblMsg.setVisibility(View.VISIBLE);
                } else if (sAmount.equalsIgnoreCase("0")) {
                    lblMsg.setText(sInvalidAmount);
                    lblMsg.setVisibility(View.VISIBLE);
                } else if (sAmount.startsWith("0")) {
                    txtAmount.setText(sAmount.replaceFirst("0+", ""));
                } else {
                    lblMsg.setVisibility(View.INVISIBLE);
                    // A logged-out user's order is saved as five tilde-joined fields,
                    // service~operator~number~amount~product, for example
                    // "sMobile-text~Op~9876543210~199~sTopup-text", so it can be used after login.
                    if (!LoggedIn) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.putExtra("isFromNav", "0");

                        String sOrderSummary = sService + "~" + sOperator + "~" + sMobileNo + "~" + sAmount + "~" + opproduct;
                        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // The clear is applied before "order" is put, so every other key in MyPref
                        // is removed as well.
                        editor.clear();
                        editor.apply();
                        editor.putString("order", sOrderSummary); // Storing string
                        editor.apply(); // commit changes

                        startActivity(intent);

                    } else {
                        // The cid and sid come from the MyAuth preferences and default to empty
                        // strings when they are absent.
                        SharedPreferences AuthPref = getActivity().getApplicationContext().getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
                        cid = AuthPref.getString("cid", "");
                        sid = AuthPref.getString("sid", "");
                        try {
                            // If the package lookup fails, version keeps its previous value, which
                            // is empty on the first request.
                            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                            version = pInfo.versionName; //Version Name
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // The payload fields are
                        // cid~sid~version~serv~amount~number~operator~product, with serv written
                        // as 1 or 3; any field that itself contains "~" would shift the positions
                        // of the fields after it.
                        String ToEncrypt = cid + "~" + sid + "~" + version + "~" + serv + "~" + sAmount + "~" + sMobileNo + "~" + sOperator + "~" + opproduct;
                        CryptoProps objCryptoProps = new CryptoProps();
                        objCryptoProps.setRawData(ToEncrypt);
                        String Encrypted = CryptoUtil.MaskData(objCryptoProps);
                        // The key from CryptoProps is appended after ExtSeparator, so the masked
                        // data and its key travel together in the single q parameter.
                        Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;
                        url = BaseUrl + "CheckService.ashx?q=" + Encrypted;
                        // Connectivity is checked before the task is created; without it the
                        // internet message is shown and nothing is sent.
                        if (Utility.hasConnection((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                            new HttpAsyncTask().execute();
                        } else {
                            lblMsg.setText(sChkInternet);
                            lblMsg.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * A one-shot request task: doInBackground stores the reply, or an error string of the form
     * "0~" plus the request-error text, in strResponse, and onPostExecute parses it on the UI
     * thread.
     */
    private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {
        String strResponse="";

        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the form stays blocked until onPostExecute
            // dismisses it.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(sWait);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            InputStream in = null;
            try {
                // Only spaces are percent-encoded here; every other character of the URL is passed
                // through unchanged.
                URL url_connect = new URL(url.replace(" ", "%20"));
                //initialize and create the URL connection
                URLConnection urlConn = url_connect.openConnection();
                if (!(urlConn instanceof HttpURLConnection)) {
                    throw new IOException("URL is not an Http URL");
                }
                HttpURLConnection httpConn = (HttpURLConnection) urlConn;
                //set the connection and read parameters
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setRequestMethod("GET");
                httpConn.setConnectTimeout(ReqTimeout);
                httpConn.setReadTimeout(ReqTimeout);
                //do the actual connect
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();
                    // The lines are joined without separators, so any newlines in the reply are
                    // lost before it is unmasked.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder str = new StringBuilder();
                    String line = null;
                    while((line = reader.readLine()) != null)
                    {
                        str.append(line);
                    }
                    in.close();
                    strResponse = str.toString();
                    //Decrypt
                    CryptoProps objCryptoProps = new CryptoProps();
                    objCryptoProps.RawDataEncrypted = strResponse;
                    strResponse = CryptoUtil.DeMaskData(objCryptoProps);
                }
                else {
                    strResponse = "0~" + sRequestError;
                }
            } catch (Exception e) {
                e.printStackTrace();
                strResponse = "0~" + sRequestError;

            }finally {
                // On success the stream has already been closed once; if this second close throws,
                // the reply is replaced with the error string.
                if (in != null) {
                    try {
                        in.close();
                    }catch(Exception ec){
                        ec.printStackTrace();
                        strResponse = "0~" + sRequestError;
                    }
                }
            }
            return null;
        }
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the activity check, so it does not stay on screen
            // when the fragment has been detached.
            if(pDialog.isShowing())
            {pDialog.dismiss();}
            // A detached fragment has no activity to start screens or read resources from, so the
            // reply is dropped.
            if(getActivity() == null)
            {return;}
            Log.e("strResponse in Post",strResponse);
            // A reply has the form code~message with an optional third field for the service
            // charge; one with fewer than two parts does nothing beyond closing the dialog.
            String[] sArr = strResponse.split("~");
            if (sArr.length >= 2) {
                sMsg = sArr[1];
                if (sArr[0].equalsIgnoreCase("1")) {
                    String servCharge="0";
                    // The charge defaults to "0" when the reply has no third field.
                    try{servCharge=sArr[2];}catch(Exception e){}
                    // The same five fields as the logged-out summary, plus the charge; for the
                    // reply "1~OK~5" the summary ends in "~5".
                    String sOrderSummary = sService + "~" + sOperator + "~" + sMobileNo + "~" + sAmount + "~" + opproduct + "~" +servCharge;
                    SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.clear();
                    editor.apply();
                    editor.putString("order", sOrderSummary); // Storing string
                    editor.apply(); // commit changes
                    Intent intent2 = new Intent(getActivity(), OrderSummaryActivity.class);
                    startActivity(intent2);
                } else {
                    boolean sessionFlag = false;
                    boolean upgradeFlag = false;
                        // The session code is checked first here, while the extras path checks the
                        // upgrade code first; either match shows a CustomDialog with the matching
                        // flag.
                        if(sArr[0].equalsIgnoreCase(getResources().getString(R.string.Session_Code))){
                            sessionFlag = true;
                        }else if(sArr[0].equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code))){
                            upgradeFlag = true;

                        }

                        if(sessionFlag || upgradeFlag) {
                            CustomDialog cdd = new CustomDialog(sMsg, getActivity(), sessionFlag, upgradeFlag);
                            cdd.show();
                        }else {
                            lblMsg.setVisibility(View.VISIBLE);
                            lblMsg.setText(sMsg);
                        }
                }
            }
        }
    }
}
