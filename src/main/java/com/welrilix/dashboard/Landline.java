/*
 * Lets a user start a landline bill payment. The user picks an operator and enters phone and
 * account numbers. A chain of three HTTP GET tasks then checks the service, fetches an order
 * number and validates the bill before the order summary screen opens. Each step joins its request
 * fields with '~', masks them with CryptoUtil, stores the address in the shared url field and
 * starts the next AsyncTask from onPostExecute. So url, pDialog and the request fields (cid, sid,
 * version, phNo, biller, acc, servType) are shared along the chain and must be set before each
 * execute. A user who is not logged in is sent to LoginActivity with the order saved in
 * preferences, and the form can be prefilled from the launching intent.
 */
package com.welrilix.dashboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrilix.R;
import com.welrilix.navigation.LoginActivity;
import com.welrilix.transact.OrderSummaryActivity;
import com.welrilix.utilites.Const_ID;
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

/**
 * Fragment that owns the form, its listeners and the three nested tasks. The tasks read and write
 * this fragment's fields directly instead of passing values through AsyncTask parameters.
 */
public class Landline extends Fragment {

    /**
     * Biller code sent in every request. It is set to "21" only when BSNL is picked. That value
     * drives the leading-zero strip, the LLI/LLC choice and the check in checkField.
     */
    String biller;
    /**
     * Operator position restored from the intent. The spinner listener compares each selection
     * against it, so a prefilled phone and message survive the restore but are cleared once the
     * user picks another operator.
     */
    int selectionPosition;
    /**
     * url is overwritten before each task starts and is read in that task's doInBackground.
     * opproduct goes into the order summary saved after LandlineCheck succeeds.
     */
    String acc, phNo, sOperator, sSelectOperator = "", cid = "", sid = "", version = "", url = "", BaseUrl = "", opproduct = "LandlinePayment",
            identifier, deviceInfo, ipAddress, servType;
    /**
     * Service id put into the CheckService and GetOrderNo requests; onClick sets it to 6.
     */
    int serv = 0;
    Button btnproceed;
    EditText edtphone, edtaccount;
    TextInputLayout txtipphone, txtipaccount;
    Spinner spnLandlineOperator, spnServType;
    /**
     * Both flags are set from the launching intent. While either is true, choosing BSNL does not
     * wipe the prefilled fields.
     */
    boolean pFlag, repeatFlag;
    /**
     * promo_code and promo_amt stay null unless CheckService returns a promo. strOrderno comes
     * from GetOrderNo, and strAmt, strsession and strDueDate come from LandlineCheck. servCharge
     * is never reassigned here.
     */
    String sChkInternet = "", ExtSeparator = "", sService = "", promo_code = null, promo_amt = null, sMsg = "",
            strResultCode, strErrCode, strMsg, strAmt, sWait = "", sRequestError = "", strOrderno = "", strsession = "", strDueDate = "", servCharge = "0";
    UserSessionManager session;
    /**
     * Single label used for every validation, connection and server message on this screen.
     */
    TextView lblMsgLandline;
    /**
     * Parsed from a string resource in onCreateView; a non-numeric resource value makes
     * Integer.parseInt throw there.
     */
    int ReqTimeout;
    /**
     * Shared by all three tasks. Each onPreExecute replaces it, and each onPostExecute dismisses
     * it before starting the next task.
     */
    ProgressDialog pDialog;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Records under key "fragment" in MyBackPref that this fragment is the one on screen.
        SharedPreferences sp = getActivity().getSharedPreferences("MyBackPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("fragment", "Landline").apply();
        View rootview = inflater.inflate(R.layout.activity_landline, container, false);

        pFlag = false;
        BaseUrl = getResources().getString(R.string.BaseUrl);
        ExtSeparator = getResources().getString(R.string.ExtSeparator);
        sChkInternet = getResources().getString(R.string.InternetConnectionLost);
        sSelectOperator = getResources().getString(R.string.SelectOperator);
        sWait = getResources().getString(R.string.Wait);
        sRequestError = getResources().getString(R.string.request_error);
        ReqTimeout = Integer.parseInt(getResources().getString(R.string.Timeout));
        sService = getResources().getString(R.string.landline_bill);

        edtphone = (EditText) rootview.findViewById(R.id.txtphoneNo);
        edtaccount = (EditText) rootview.findViewById(R.id.txtaccount);
        spnServType = (Spinner) rootview.findViewById(R.id.spnlandlineService);
        spnLandlineOperator = (Spinner) rootview.findViewById(R.id.spnlandlineOperator);
        btnproceed = (Button) rootview.findViewById(R.id.btnlandlineProceed);
        txtipphone = (TextInputLayout) rootview.findViewById(R.id.input_layout_phonenumber);
        txtipaccount = (TextInputLayout) rootview.findViewById(R.id.input_layout_account);
        lblMsgLandline = (TextView) rootview.findViewById(R.id.lblLandlineMsg);

        // The phone box is INVISIBLE, so it keeps its space. The account box and service type are
        // GONE until the spinner listener or a prefill block shows them.
        edtphone.setVisibility(View.INVISIBLE);
        edtaccount.setVisibility(View.GONE);
        spnServType.setVisibility(View.GONE);


        session = new UserSessionManager(getActivity());

        // The operator entries come from a resource array. Their text is matched in code against
        // "BSNL", "Select Operator" and anything containing "Select".
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.landline_operator_arrays, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_textview);
        spnLandlineOperator.setAdapter(adapter);

        // The service type array is looked up by the texts "Individual" and "Corporate".
        // ArrayAdapter.getPosition returns -1 for a text that is not in the array.
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(getActivity(),
                R.array.landline_service_type, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(R.layout.spinner_textview);
        spnServType.setAdapter(adapter1);

        // First prefill path, used when pageFlag is set. The service, operator and pc extras are
        // dereferenced without null checks, so a caller that sets pageFlag has to pass them.
        Intent bundle = getActivity().getIntent();
        if (bundle != null) {

            pFlag = bundle.getBooleanExtra("pageFlag", false);
            if (pFlag) {
                String SERVICE = bundle.getStringExtra("service");
                String con = bundle.getStringExtra("mobileno");
                String serror = bundle.getStringExtra("strMsg");
                String sOperator = bundle.getStringExtra("operator");
                String strbu = bundle.getStringExtra("bu");
                String strpc = bundle.getStringExtra("pc");

                // Only a return for this service, the landline_bill string, refills the form.
                if (SERVICE.equalsIgnoreCase(sService)) {
                    Log.e("SERVICE INTENT", SERVICE + "  " + con + "  " + strbu + strpc);
                    Log.e("SERROR", serror);

                    if (sOperator.contains("BSNL")) {

                        String spnValue;
                        // Processing cycle "LLI" maps to Individual and any other value to
                        // Corporate. This is the reverse of the mapping used in onClick.
                        if (strpc.equalsIgnoreCase("LLI"))
                            spnValue = "Individual";
                        else
                            spnValue = "Corporate";

                        // The exact operator text is looked up. Keeping the position lets the
                        // listener recognise this selection as the restored one.
                        selectionPosition = adapter.getPosition(sOperator);
                        spnLandlineOperator.setSelection(selectionPosition);

                        spnServType.setSelection(adapter1.getPosition(spnValue));
                        spnServType.setVisibility(View.VISIBLE);

                    } else {
                        selectionPosition = adapter.getPosition(sOperator);
                        spnLandlineOperator.setSelection(selectionPosition);
                    }

                    // Shows the returned error text and refills the phone and account boxes with
                    // the values that were sent.
                    lblMsgLandline.setVisibility(View.VISIBLE);
                    edtphone.setVisibility(View.VISIBLE);
                    edtaccount.setVisibility(View.VISIBLE);
                    lblMsgLandline.setText(serror);
                    edtphone.setText(con);
                    edtaccount.setText(strbu);


                }


            }
        }


        // Second prefill path, used to repeat an order; the boolean extra "Flag" turns it on.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            repeatFlag = extras.getBoolean("Flag");
            if (repeatFlag) {
                String orderservice = extras.getString("service");
                String ordermobileno = extras.getString("mobileno");

                String strbu = extras.getString("billingunit");
                String strpc = extras.getString("processingCycle");
                String orderoperator = extras.getString("operator");
                Log.e("SERVICE orderoperator", orderoperator);
                Log.e("SERVICE orderservice", orderservice);

                // When Const_ID.backFlag is false the boxes are emptied; the back menu item clears
                // that flag. Otherwise the old order's phone, billing unit, operator and service
                // type are restored.
                if (orderservice != null && orderservice.equalsIgnoreCase("Landline Bill Pay")) {
                    if (!Const_ID.backFlag) {
                        edtphone.setText("");
                        edtaccount.setText("");
                    } else {
                        if (orderoperator != null && orderoperator.contains("BSNL")) {
                            String spnValue;
                            if (strpc != null && strpc.equalsIgnoreCase("LLI"))
                                spnValue = "Individual";
                            else
                                spnValue = "Corporate";

                            // Unlike the first path, any operator text containing BSNL selects the
                            // plain "BSNL" entry rather than the exact text.
                            selectionPosition = adapter.getPosition("BSNL");
                            spnLandlineOperator.setSelection(selectionPosition);
                            spnServType.setSelection(adapter1.getPosition(spnValue));
                            spnServType.setVisibility(View.VISIBLE);
                            Log.e("JOHN", "JOHN");
                        } else {
                            selectionPosition = adapter.getPosition(orderoperator);
                            spnLandlineOperator.setSelection(selectionPosition);
                        }
                        edtphone.setText(ordermobileno);
                        edtaccount.setText(strbu);
                        Log.e("SERVICE con", ordermobileno);
                        Log.e("SERVICE INTENT", orderservice);
                    }
                }
            }
        }

        // Runs on every selection, including the one the spinner reports after setAdapter and the
        // programmatic setSelection calls above. This is why the flags below guard the clearing.
        spnLandlineOperator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus may be null; a null token is then passed to
                // hideSoftInputFromWindow.
                inputManager.hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                sOperator = spnLandlineOperator.getSelectedItem().toString();
                int spnInt = spnLandlineOperator.getSelectedItemPosition();

                // Example: with restored position 1, picking position 2 hides the message and
                // clears the phone, while position 1 itself keeps them.
                if (spnInt != selectionPosition) {
                    lblMsgLandline.setVisibility(View.GONE);
                    edtphone.setText(null);
                }


                // BSNL allows a phone of up to 11 characters and an account of up to 10, shows the
                // service type and sets biller "21". A leading 0 in the phone is removed on
                // proceed.
                if (sOperator.equalsIgnoreCase("BSNL")) {
                    Log.e("JANE OPERATOR", sOperator);
                    edtphone.setVisibility(View.VISIBLE);
                    int maxLength = 11;
                    edtphone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    txtipphone.setHint("Phone No");

                    int maxLength1 = 10;
                    edtaccount.setVisibility(View.VISIBLE);
                    edtaccount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength1)});

                    spnServType.setVisibility(View.VISIBLE);
                    biller = "21";

                    // Fields are cleared only on a fresh BSNL pick. The visibility checks always
                    // pass here because all three views were just made visible.
                    if (!pFlag && !repeatFlag) {
                        if (edtphone.getVisibility() == View.VISIBLE)
                            edtphone.setText(null);
                        if (edtaccount.getVisibility() == View.VISIBLE)
                            edtaccount.setText(null);
                        if (spnServType.getVisibility() == View.VISIBLE)
                            spnServType.setSelection(0);
                    }


                } else if (sOperator.equalsIgnoreCase("Select Operator")) {
                    // "Select Operator" hides every input. Any other operator changes no
                    // visibility and leaves biller as it was.
                    edtphone.setVisibility(View.GONE);
                    edtaccount.setVisibility(View.GONE);
                    spnServType.setVisibility(View.GONE);
                }


            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Runs the checks in order (operator, phone, account, checkField). It then either sends a
        // guest to login or starts the CheckService task.
        btnproceed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // sOperator is assigned only by the spinner listener, so this relies on the
                // listener having run before the first click.
                if (sOperator.contains("Select")) {
                    lblMsgLandline.setText(sSelectOperator);
                    lblMsgLandline.setVisibility(View.VISIBLE);
                } else {
                    phNo = edtphone.getText().toString();
                    // Example: "04412345678" becomes "4412345678". Only one leading zero is
                    // removed, and only for biller 21.
                    if (biller.equalsIgnoreCase("21") && phNo.startsWith("0")) {
                        phNo = phNo.substring(1, phNo.length());
                    }

                    acc = edtaccount.getText().toString();

                    String serviceType = spnServType.getSelectedItem().toString();


                    // Individual maps to LLI and anything else to LLC. For other billers, servType
                    // keeps whatever value it had.
                    if (biller.equalsIgnoreCase("21")) {
                        if (serviceType.equalsIgnoreCase("Individual")) {
                            servType = "LLI";
                        } else {
                            servType = "LLC";
                        }
                    }

                    boolean LoggedIn = session.isUserLoggedIn();
                    // serv 6 is placed in both the CheckService and GetOrderNo requests built
                    // later.
                    serv = 6;
                    lblMsgLandline.setVisibility(View.INVISIBLE);

                    // The first failing check shows its message and stops. A hidden phone or
                    // account box skips its emptiness check.
                    if ((edtphone.getVisibility() == View.VISIBLE) && edtphone.length() <= 0) {
                        lblMsgLandline.setVisibility(View.VISIBLE);
                        lblMsgLandline.setText("Consumer Number Should not be Empty");
                    } else {
                        if ((edtaccount.getVisibility() == View.VISIBLE && edtaccount.length() <= 0)) {
                            lblMsgLandline.setVisibility(View.VISIBLE);
                            lblMsgLandline.setText("Processing Cycle Should not be Empty");
                        } else {
                            // checkField returns false for any biller other than "21", and then
                            // nothing happens on the click.
                            if (checkField(biller)) {

                                // A guest goes to LoginActivity with the processing cycle, billing
                                // unit, operator and biller as extras. An order summary with
                                // amount 0.00 is saved in MyPref.
                                if (!LoggedIn) {
                                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                                    intent.putExtra("isFromNav", "0");
                                    intent.putExtra("pc", servType);
                                    intent.putExtra("bu", acc);
                                    intent.putExtra("sOperator", sOperator);
                                    intent.putExtra("biller", biller);
                                    // Example: "<landline_bill text>~BSNL~4412345678~0.00~21".
                                    String sOrderSummary = sService + "~" + sOperator + "~" + phNo + "~0.00~" + biller;
                                    SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit(); // Storing data into SharedPreferences
                                    // The clear is applied before the put, so MyPref ends up
                                    // holding only the order key.
                                    editor.clear(); // clear all stored data
                                    editor.apply();
                                    editor.putString("order", sOrderSummary); // Storing string
                                    editor.apply();

                                    startActivity(intent);
                                } else {
                                    Log.e("JANE DOE", sOperator);
                                    // Session values saved in MyAuth feed this request and the two
                                    // later ones. A missing key reads as an empty string.
                                    SharedPreferences AuthPref = getActivity().getApplicationContext().getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
                                    cid = AuthPref.getString("cid", "");
                                    sid = AuthPref.getString("sid", "");
                                    ipAddress = AuthPref.getString("ipaddress", "");
                                    deviceInfo = AuthPref.getString("deviceinfo", "");
                                    identifier = AuthPref.getString("identifier", "");
                                    try {
                                        // On NameNotFoundException the version keeps its previous
                                        // value, which starts as empty.
                                        PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                        version = pInfo.versionName;

                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                    // CheckService fields, joined by '~' in this order: cid, sid,
                                    // app version, serv, amount 0.00, phone, biller, service name.
                                    String ToEncrypt = cid + "~" + sid + "~" + version + "~" + serv + "~" + "0.00" + "~" + phNo + "~" + biller + "~" + sService;
                                    CryptoProps objCryptoProps = new CryptoProps();
                                    objCryptoProps.setRawData(ToEncrypt);
                                    String Encrypted = CryptoUtil.MaskData(objCryptoProps);
                                    Log.e("encrypted data", Encrypted);
                                    // The key returned with the masked data is appended after
                                    // ExtSeparator, so data and key travel together in the single
                                    // q parameter.
                                    Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;
                                    url = BaseUrl + "CheckService.ashx?q=" + Encrypted;
                                    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                                    // Without a connection, no task starts and the lost-connection
                                    // message is shown instead.
                                    if (Utility.hasConnection(cm)) {
                                        new Landline.HttpAsyncTask().execute();
                                    } else {
                                        lblMsgLandline.setText(sChkInternet);
                                        lblMsgLandline.setVisibility(View.VISIBLE);
                                    }
                                }

                            }


                        }


                    }
                }

            }
        });

        return rootview;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the back item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.back, menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retFlag = true;
        switch (item.getItemId()) {
            case R.id.back_menu:
                // Clearing backFlag makes a later repeat-order open with empty boxes, then the
                // dashboard replaces this fragment in R.id.main.
                Const_ID.backFlag = false;
                Dashboard dash_frag = new Dashboard();
                FragmentManager frg_mgr = getFragmentManager();
                FragmentTransaction ft = frg_mgr.beginTransaction();
                ft.replace(R.id.main, dash_frag);
                ft.commit();
                break;
            default:
                // Other menu items go to the default Fragment handling.
                retFlag = super.onOptionsItemSelected(item);
        }
        return retFlag;
    }

    /**
     * First step of the chain. It calls CheckService with the url set in onClick. On success it
     * builds the GetOrderNo request and starts HttpAsyncTaskGetOrder.
     */
    private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute. Every failure leaves it as "0~"
         * followed by the request_error text.
         */
        String strResponse = "";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(sWait);
            pDialog.setCancelable(false);

            if (!pDialog.isShowing())
                pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            InputStream in = null;
            try {

                // Spaces are escaped because the url is built by plain string joining; other
                // characters are passed unchanged.
                URL url_connect = new URL(url.replace(" ", "%20"));
                URLConnection urlConn = url_connect.openConnection();
                if (!(urlConn instanceof HttpURLConnection)) {
                    throw new IOException("URL is not an Http URL");
                }
                HttpURLConnection httpConn = (HttpURLConnection) urlConn;
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setRequestMethod("GET");
                // ReqTimeout is read from the R.string.Timeout resource in milliseconds.
                httpConn.setConnectTimeout(ReqTimeout);
                httpConn.setReadTimeout(ReqTimeout);

                // Only HTTP 200 is read. Any other status becomes the error reply with result code
                // 0.
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder str = new StringBuilder();
                    String line = null;
                    // readLine drops line breaks, so a multi-line body is joined into one string
                    // before unmasking.
                    while ((line = reader.readLine()) != null) {
                        str.append(line);
                    }

                    in.close();
                    strResponse = str.toString();

                    final CryptoProps objCryptoProps = new CryptoProps();
                    objCryptoProps.RawDataEncrypted = strResponse;
                    strResponse = CryptoUtil.DeMaskData(objCryptoProps);
                    Log.e("strResponse", strResponse);

                } else {
                    strResponse = "0" + "~" + sRequestError;
                    Log.e("strResponse", strResponse);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including one thrown while unmasking, produces the same error
                // reply.
                strResponse = "0" + "~" + sRequestError;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure while closing the stream also turns the reply into an error,
                        // even after a good read.
                        strResponse = "0" + "~" + sRequestError;
                    }
                }
            }
            return null;
        }


        /**
         * Called once the background activity has completed
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed first. If the fragment is no longer attached, nothing else
            // is done.
            if (pDialog.isShowing())
                pDialog.dismiss();
            if (getActivity() == null)
                return;

            Log.e("strResponse", strResponse);

            // Field 0 is the result code and field 1 the message. A reply with fewer than two
            // fields is ignored and no message is shown.
            String[] sArr = strResponse.split("~");
            if (sArr.length >= 2) {
                sMsg = sArr[1];

                // The fallback reply "0~" plus request_error goes to the else branch below. There
                // it is compared with the session and upgrade codes.
                if (sArr[0].equalsIgnoreCase("1")) {
                    // A success reply here carries at least five '~' fields: result code, message,
                    // one unused field, promo code and promo amount. A promo is kept only when
                    // both code and amount differ from "0"; otherwise promo_code and promo_amt
                    // are null, as before any order.
                    if (!sArr[3].equalsIgnoreCase("0") && !sArr[4].equalsIgnoreCase("0")) {
                        promo_code = sArr[3];
                        promo_amt = sArr[4];
                        Log.e("Promocode ", promo_code);
                        Log.e("PromoAmt ", promo_amt);
                    } else {
                        promo_code = null;
                        promo_amt = null;
                    }

                    // GetOrderNo fields: cid, sid, version, serv, phone, 0.00, biller and three
                    // empty fields at the end. The phone comes before the amount, the opposite of
                    // the CheckService order.
                    String ToEncrypt = cid + "~" + sid + "~" + version + "~" + serv + "~" + phNo + "~" + "0.00~" + biller + "~~~";
                    CryptoProps objCryptoProps1 = new CryptoProps();
                    objCryptoProps1.setRawData(ToEncrypt);
                    String Encrypted1 = CryptoUtil.MaskData(objCryptoProps1);
                    Encrypted1 = Encrypted1 + ExtSeparator + objCryptoProps1.Key;
                    url = BaseUrl + "GetOrderNo.ashx?q=" + Encrypted1;
                    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (Utility.hasConnection(cm)) {
                        new Landline.HttpAsyncTaskGetOrder().execute();
                    } else {
                        lblMsgLandline.setText(sChkInternet);
                        lblMsgLandline.setVisibility(View.VISIBLE);
                    }

                } else {
                    boolean sessionFlag = false;
                    boolean upgradeFlag = false;
                    // Codes matching the Session_Code or Upgrade_Code resources open CustomDialog
                    // with the matching flag. Any other code shows the message in the label.
                    if (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Session_Code))) {
                        sessionFlag = true;
                    } else if (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code))) {
                        upgradeFlag = true;
                    }


                    if (sessionFlag || upgradeFlag) {
                        final CustomDialog cdd = new CustomDialog(sMsg, getActivity(), sessionFlag, upgradeFlag);
                        cdd.show();
                    } else {
                        lblMsgLandline.setVisibility(View.VISIBLE);
                        lblMsgLandline.setText(sMsg);
                    }
                }
            }

        }

    }

    /**
     * Last step of the chain. It calls LandlineCheck, and when both result and error codes are "0"
     * it saves the order to MyPref and opens OrderSummaryActivity.
     */
    private class HttpTranscAsyncTask extends AsyncTask<Void, Void, Void> {

        String strResponse = "";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(sWait);
            pDialog.setCancelable(false);

            if (!pDialog.isShowing())
                pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            InputStream in = null;
            try {

                // Request, unmasking and error replies work the same way as in HttpAsyncTask.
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

                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder str = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        str.append(line);
                    }

                    in.close();
                    strResponse = str.toString();

                    final CryptoProps objCryptoProps = new CryptoProps();
                    objCryptoProps.RawDataEncrypted = strResponse;
                    strResponse = CryptoUtil.DeMaskData(objCryptoProps);
                    Log.e("strResponse", strResponse);

                } else {
                    strResponse = "0" + "~" + sRequestError;
                }

            } catch (Exception e) {
                e.printStackTrace();
                strResponse = "0" + "~" + sRequestError;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        strResponse = "0" + "~" + sRequestError;
                    }
                }
            }
            return null;
        }


        /**
         * Called once the background activity has completed
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing())
                pDialog.dismiss();
            if (getActivity() == null)
                return;


            Log.e("strResponse", strResponse);
            String[] sArr = strResponse.split("~");
            // Needs at least result code, error code, message and amount. The two-field fallback
            // reply fails this test and shows request_error.
            if (sArr.length >= 4) {
                strResultCode = sArr[0];
                strErrCode = sArr[1];
                strMsg = sArr[2];
                strAmt = sArr[3];
                // Success here is code "0" with error code "0", unlike the other two replies,
                // where "1" means success.
                if (strResultCode.equalsIgnoreCase("0") && strErrCode.equalsIgnoreCase("0")) {
                    // Example: "0~0~OK~250.00" gives session "" and due date "NA". String.split
                    // also drops trailing empty fields, so an empty due date at the end also reads
                    // as "NA".
                    strsession = sArr.length > 4 ? sArr[4] : "";
                    strDueDate = sArr.length > 5 ? sArr[5] : "NA";

                    // Summary fields: service name, operator, phone, amount from the reply,
                    // LandlinePayment and the service charge.
                    String sOrderSummary = sService + "~" + sOperator + "~" + phNo + "~" + strAmt + "~" + opproduct + "~" + servCharge;
                    Log.e("electri para", sOrderSummary);
                    // Built and logged only; it is not stored.
                    String landline_xtra = strOrderno + "~" + biller + "~" + acc + "~" + servType + strDueDate;
                    Log.e("electri_xtra", landline_xtra);
                    SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit(); // Storing data into SharedPreferences
                    // Clearing MyPref drops any earlier order, such as the one saved before login,
                    // before the full set below is written.
                    editor.clear(); // clear all stored data
                    editor.apply();
                    editor.putString("order", sOrderSummary); // Storing string
                    // promoCode and promoAmt are null when CheckService returned no promo. Passing
                    // null to putString removes the key.
                    editor.putString("promoCode", promo_code);
                    editor.putString("promoAmt", promo_amt);
                    editor.putString("strOrderno", strOrderno);
                    editor.putString("biller", biller);
                    editor.putString("bu", acc);
                    editor.putString("pc", servType);
                    editor.putString("DueDate", strDueDate);
                    editor.putString("ftlsession", strsession);
                    editor.apply();
                    Intent intent = new Intent(getActivity(), OrderSummaryActivity.class);
                    startActivity(intent);

                } else {
                    lblMsgLandline.setVisibility(View.VISIBLE);
                    // A reply containing "Either no bill pending" is shown as a generic request to
                    // check the entered data; any other message is shown as sent.
                    if (strMsg.contains("Either no bill pending")) {
                        String replaceMsg = "Data entered seems incorrect. Please check and try again.";
                        lblMsgLandline.setText(replaceMsg);
                    } else {
                        lblMsgLandline.setText(strMsg);
                    }


                }
            } else {
                lblMsgLandline.setVisibility(View.VISIBLE);
                lblMsgLandline.setText(sRequestError);
            }
        }

    }

    /**
     * Second step of the chain. It calls GetOrderNo, keeps the returned order number and starts
     * HttpTranscAsyncTask with the LandlineCheck request.
     */
    class HttpAsyncTaskGetOrder extends AsyncTask<Void, Void, Void> {

        String strResponse = "";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(sWait);
            pDialog.setCancelable(false);

            if (!pDialog.isShowing())
                pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            InputStream in = null;
            try {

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

                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder str = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        str.append(line);
                    }

                    in.close();
                    strResponse = str.toString();

                    final CryptoProps objCryptoProps = new CryptoProps();
                    objCryptoProps.RawDataEncrypted = strResponse;
                    strResponse = CryptoUtil.DeMaskData(objCryptoProps);
                    Log.e("strResponse", strResponse);

                } else {
                    strResponse = "0" + "~" + sRequestError;
                }

            } catch (Exception e) {
                e.printStackTrace();
                strResponse = "0" + "~" + sRequestError;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        strResponse = "0" + "~" + sRequestError;
                    }
                }
            }
            return null;
        }


        /**
         * Called once the background activity has completed
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing())
                pDialog.dismiss();
            if (getActivity() == null)
                return;

            Log.e("strRes ORDER NUMBER", strResponse);

            String[] sArr = strResponse.split("~");
            // A reply with fewer than two fields is dropped silently, leaving only the dismissed
            // dialog.
            if (sArr.length >= 2) {
                // Only result code "1" moves on to LandlineCheck. In any other case the message is
                // shown in the label.
                if (sArr[0].equalsIgnoreCase("1")) {
                    strOrderno = sArr[1];
                    Log.e("ORDER No.", strOrderno);


                    // LandlineCheck fields: cid, sid, version, biller, phone, account, servType,
                    // the number 1, "test", order number, then the IP address, device info and
                    // identifier read from MyAuth.
                    String ToEncrypt = cid + "~" + sid + "~" + version + "~" + biller + "~" + phNo + "~" + acc + "~" + servType + "~" + 1 + "~test~" + strOrderno + "~" + ipAddress + "~" + deviceInfo + "~" + identifier;
                    CryptoProps objCryptoProps2 = new CryptoProps();
                    objCryptoProps2.setRawData(ToEncrypt);
                    String Encrypted2 = CryptoUtil.MaskData(objCryptoProps2);
                    Encrypted2 = Encrypted2 + ExtSeparator + objCryptoProps2.Key;
                    url = BaseUrl + "LandlineCheck.ashx?q=" + Encrypted2;
                    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (Utility.hasConnection(cm)) {
                        new Landline.HttpTranscAsyncTask().execute();
                    } else {
                        lblMsgLandline.setText(sChkInternet);
                        lblMsgLandline.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Covers the "0~" fallback reply too, which shows the request_error text.
                    sMsg = sArr[1];
                    Log.e("Message", sMsg);
                    lblMsgLandline.setVisibility(View.VISIBLE);
                    lblMsgLandline.setText(sMsg);
                }

            }


        }

    }

    /**
     * Validates the account for the given biller and shows any error in the label. For "21" the
     * account must have exactly 10 characters; for example, 9 fails with the 10-digit message, and
     * the input filter already stops anything longer. Any other biller returns false without a
     * message.
     */
    public boolean checkField(String checkbiller) {
        boolean flag = false;
        switch (checkbiller) {
            case "21":
                if (edtaccount.length() != 10) {
                    lblMsgLandline.setVisibility(View.VISIBLE);
                    lblMsgLandline.setText("Account Number Should be 10 digit");
                } else {
                    lblMsgLandline.setVisibility(View.INVISIBLE);
                    flag = true;
                }
                break;

        }

        return flag;
    }

}
