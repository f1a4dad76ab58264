/*
 * Drives an electricity bill-payment screen through a chain of three encrypted GET requests.
 * Picking an operator in the spinner sets which input fields show, their length limits and a
 * two-digit biller code. Proceed checks the inputs and then goes one of two ways. A logged-out
 * user's order is saved to preferences and the login screen opens. For a logged-in user the code
 * calls CheckService, then GetOrderNo, then ElectricityCheck, and on success opens the order
 * summary. Each task's onPostExecute builds the next request into the shared url field and starts
 * the next task, so these calls must run in this order.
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
 * Fragment that restores earlier input from the launching intent, configures the form per
 * operator, validates it and runs the request chain. The fragment's fields carry state between the
 * click handler and the three AsyncTasks.
 */
public class Electricity extends Fragment {

	/**
	 * Shared by all three tasks: each onPreExecute creates a new dialog here, and each
	 * onPostExecute dismisses whichever dialog is current.
	 */
	ProgressDialog pDialog;
	Spinner spnOperator;
	Spinner spnCity;
	TextView txtcycle;
	TextView txtbillunit;
	Button btnproceed;
	EditText txtConsumerNo;
	TextView lblMsgele;
	/**
	 * sOperator is the selected operator text, written by the spinner listener and read by Proceed
	 * and the order summary; cid is loaded from the MyAuth preferences on Proceed.
	 */
	String sOperator,cid="";
	/**
	 * Used for both the connect and the read timeout of every request.
	 */
	int ReqTimeout;
	/**
	 * url holds the request for the next task to run; each task reads it in doInBackground, and
	 * each task's onPostExecute overwrites it before starting the next task.
	 */
	String sChkInternet="",sInvalidMobileNo="",url="";
	/**
	 * Placed between the masked payload and its key in every request's q parameter.
	 */
	String ExtSeparator = "";
	String sWait = "";
	String sService="",sMsg="";
	/**
	 * Operator position restored from the intent; the spinner listener clears fields only when the
	 * user's pick differs from it.
	 */
	int selectionPosition;
	/**
	 * biller is the two-digit operator code set by the spinner listener; it selects the checkField
	 * rule and is sent in every request.
	 */
	String strMsg, biller;
	String sRequestError="";
	/**
	 * Values used across the chain: credentials and device data from MyAuth, the version name, and
	 * the result, error, session and due-date fields parsed from the last response.
	 */
	String deviceInfo ,version="",sid="",identifier,ipAddress,strResultCode,strErrCode,strsession="",strDueDate="",strCity,sSelectOperator="",sSelectCity;
	String opproduct = "Electricity Payment";
	String strAmt ;
    /**
     * servCharge is the last field of the saved order summary; serv is set to 4 on Proceed and
     * sent in the CheckService and GetOrderNo payloads.
     */
    String servCharge = "0";
	int serv = 0;	
	/**
	 * While either flag is true, the per-operator branches in the spinner listener keep restored
	 * text instead of clearing it.
	 */
	boolean pFlag;
	boolean repeatFlag;
	/**
	 * Stay null unless CheckService returns non-zero promo fields; written to MyPref on success
	 * either way.
	 */
	String promo_code = null;
	String promo_amt = null;
	UserSessionManager session;	
	/**
	 * ConNo, bu and pc are read from the form on Proceed; strOrderno is filled by GetOrderNo and
	 * reused by ElectricityCheck.
	 */
	String ConNo,strOrderno="",bu,pc;

	/**
	 * These hold the floating hints, which the spinner listener changes per operator.
	 */
	TextInputLayout txtipCons ;
	TextInputLayout txtipbu ;
	TextInputLayout txtippc  ;
	/**
	 * Prefix for each endpoint name (CheckService, GetOrderNo, ElectricityCheck).
	 */
	String BaseUrl="";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Required for onCreateOptionsMenu to be called, so the back item appears.
		setHasOptionsMenu(true);
		// Records "Electri" under the "fragment" key in MyBackPref each time the view is created.
		SharedPreferences sp = getActivity().getSharedPreferences("MyBackPref",Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();		
		ed.putString("fragment", "Electri").apply();
		View rootView = inflater.inflate(R.layout.fragment_electricity, container, false);
		
		// Reset before the intent is read, so a recreated view does not keep an earlier restore
		// state.
		pFlag=false;
		ExtSeparator = getResources().getString(R.string.ExtSeparator);		
		sWait = getResources().getString(R.string.Wait);
		sRequestError=getResources().getString(R.string.request_error);							
		// The Timeout resource must parse as an int; otherwise parseInt throws
		// NumberFormatException here and the view is not created.
		ReqTimeout = Integer.parseInt(getResources().getString(R.string.Timeout));
		BaseUrl = getResources().getString(R.string.BaseUrl);
		sChkInternet =  getResources().getString(R.string.InternetConnectionLost);
		
		sInvalidMobileNo ="Please Enter proper Consumer No.";
		sService = getResources().getString(R.string.electric);
		sSelectOperator  = getResources().getString(R.string.SelectOperator);
		sSelectCity = getResources().getString(R.string.cityValid);
		
		txtConsumerNo=(EditText) rootView.findViewById(R.id.txtConNo);
		txtcycle = (TextView)rootView.findViewById(R.id.txtcycle);
		spnCity = (Spinner) rootView.findViewById(R.id.spnCity);
		txtbillunit = (TextView) rootView.findViewById(R.id.txtbillunit);
		spnOperator = (Spinner) rootView.findViewById(R.id.spneleOperator);
		btnproceed = (Button) rootView.findViewById(R.id.btnProceed);
		txtipCons = (TextInputLayout)rootView.findViewById(R.id.input_layout_consumer);
		txtippc = (TextInputLayout)rootView.findViewById(R.id.input_layout_cycle);
		txtipbu = (TextInputLayout)rootView.findViewById(R.id.input_layout_billunit);
		lblMsgele = (TextView)rootView.findViewById(R.id.lbleleMsg);
		// Only the operator spinner starts visible; the listener shows the fields the selected
		// operator needs.
		lblMsgele.setVisibility(View.INVISIBLE);
		txtConsumerNo.setVisibility(View.INVISIBLE);
		txtcycle.setVisibility(View.GONE);
		txtbillunit.setVisibility(View.GONE);
		spnCity.setVisibility(View.GONE);
		session = new UserSessionManager(getActivity());
		
		// Operator names come from a resource array; later getPosition calls need an exact match
		// of an entry's text.
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
	            R.array.electricity_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.spinner_textview);
		spnOperator.setAdapter(adapter);

		// City names for the operator with biller code "05"; its selection becomes bu on Proceed.
		final ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(getActivity(),
                R.array.city, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(R.layout.spinner_textview);
		spnCity.setAdapter(adapter1);

		// First restore path: when pageFlag is true, the screen reopens with an error message, and
		// the extras refill the operator, consumer number, bill unit and cycle.
		if (getActivity().getIntent()!=null)
		{
			Intent bundle = getActivity().getIntent();
			pFlag = bundle.getBooleanExtra("pageFlag", false);
			if(pFlag){
				String SERVICE = bundle.getStringExtra("service");
				String con = bundle.getStringExtra("mobileno");
				String serror = bundle.getStringExtra("strMsg");
				String sOperator = bundle.getStringExtra("operator");
				String strbu = bundle.getStringExtra("bu");
				String strpc = bundle.getStringExtra("pc");
				// Only the "Electricity Payment" service is restored; an intent for any other
				// service leaves the form empty.
				if (SERVICE.equalsIgnoreCase("Electricity Payment")) {
					// Some extras carry a short operator code rather than the adapter's full text,
					// so contains() maps each code to its spinner entry before the full-text
					// lookup below.
					if (sOperator.contains("BEST")){
						selectionPosition= adapter.getPosition("BEST");
						spnOperator.setSelection(selectionPosition);
						Log.e("SERVICE oper",sOperator);
					}else if (sOperator.contains("CESC (Calcutta Electricity Supply Ltd)")){
						selectionPosition= adapter.getPosition("CESC (Calcutta Electricity Supply Ltd)");
						spnOperator.setSelection(selectionPosition);
						Log.e("SERVICE oper",sOperator);
					}else if (sOperator.contains("BSESY")){
						selectionPosition= adapter.getPosition("BSES Yamuna");
						spnOperator.setSelection(selectionPosition);
						Log.e("SERVICE oper",sOperator);
					}else{
						// Without a short-name match the full operator text is looked up.
						// getPosition gives -1 when the text is not found.
						selectionPosition= adapter.getPosition(sOperator);
						spnOperator.setSelection(selectionPosition);
					}
                    // For the city-based operator the bu extra holds a city name, so it is looked
                    // up in the city adapter instead.
                    if(sOperator.equalsIgnoreCase("Torrent Power")){
                        selectionPosition= adapter1.getPosition(strbu);
                        spnCity.setSelection(selectionPosition);
                    }
					Log.e("SERROR", serror);
					// The passed message is shown at once; the listener keeps it unless the user
					// picks another operator.
					lblMsgele.setVisibility(View.VISIBLE);
					lblMsgele.setText(serror);
					// Texts are set while the bill-unit and cycle fields may still be hidden; the
					// listener decides their visibility when the selection fires.
					txtConsumerNo.setText(con);
					txtbillunit.setText(strbu);
					txtcycle.setText(strpc);
					txtConsumerNo.setVisibility(View.VISIBLE);
					Log.e("SERVICE INTENT", SERVICE);
				}
			}
		}

		// Second restore path: the "Flag" extra marks a repeat of an earlier order, with the
		// consumer number in mobileno and the bill unit and cycle under their own keys.
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras!=null)
		{
			repeatFlag=extras.getBoolean("Flag");
			if(repeatFlag) {
				String orderservice = extras.getString("service");
				String ordermobileno = extras.getString("mobileno");
                String strbu = extras.getString("billingunit");
                String strpc = extras.getString("processingCycle");
                String orderoperator = extras.getString("operator");
				Log.e("SERVICE orderoperator", orderoperator);
				// Only "Electricity Bill Pay" orders are handled; the null check avoids calling
				// equalsIgnoreCase on a missing service extra.
				if (orderservice!=null && orderservice.equalsIgnoreCase("Electricity Bill Pay")) {
					// Const_ID.backFlag is static and is set false by this fragment's back menu.
					// While it is false, the repeat path clears the fields instead of refilling
					// them.
					if(!Const_ID.backFlag){
                        txtConsumerNo.setText("");
                        txtbillunit.setText("");
                        txtcycle.setText("");
					}else{
                        // The exact-name lookup runs first. The contains() checks that follow are
                        // separate ifs, so when several codes match, the last matching one sets
                        // the selection.
                        selectionPosition = adapter.getPosition(orderoperator);
                        spnOperator.setSelection(selectionPosition);
                        if(orderoperator!=null && orderoperator.equalsIgnoreCase("Torrent Power")){
                            selectionPosition= adapter1.getPosition(strbu);
                            spnCity.setSelection(selectionPosition);
                        }
                        if (orderoperator != null && orderoperator.contains("BEST")) {
                            selectionPosition = adapter.getPosition(orderoperator);
                            spnOperator.setSelection(selectionPosition);
                            Log.e("SERVICE oper", orderoperator);
                        }
                        if (orderoperator != null && orderoperator.contains("CESC")) {
                            selectionPosition = adapter.getPosition("CESC (Calcutta Electricity Supply Ltd)");
                            spnOperator.setSelection(selectionPosition);
                            Log.e("SERVICE oper", orderoperator);
                        }
                        if (orderoperator != null && orderoperator.contains("BSESY")) {
                            selectionPosition = adapter.getPosition("BSES Yamuna");
                            spnOperator.setSelection(selectionPosition);
                            Log.e("SERVICE oper", orderoperator);
                        }
                        if (orderoperator != null && orderoperator.contains("BESCOM")) {
                            selectionPosition = adapter.getPosition("BESCOM");
                            spnOperator.setSelection(selectionPosition);
                            Log.e("SERVICE oper", orderoperator);
                        }
                        if (orderoperator != null && orderoperator.contains("SPDCTL")) {
                            selectionPosition = adapter.getPosition("SPDCTL");
                            spnOperator.setSelection(selectionPosition);
                            Log.e("SERVICE oper", orderoperator);
                        }
                        if (orderoperator != null && orderoperator.contains("NDPL")) {
                            selectionPosition = adapter.getPosition("NDPL (North Delhi Power Limited)");
                            spnOperator.setSelection(selectionPosition);
                            Log.e("SERVICE oper", orderoperator);
                        }
                        if (orderoperator != null && orderoperator.contains("RVVNL")) {
                            selectionPosition = adapter.getPosition("Rajasthan Vidyut Vitran Nigam Limited");
                            spnOperator.setSelection(selectionPosition);
                            Log.e("SERVICE oper", orderoperator);
                        }
                        if (orderoperator != null && orderoperator.contains("MPMKVVCL")) {
                            selectionPosition = adapter.getPosition("MP Madhya Kshetra VV Bhopal");
                            spnOperator.setSelection(selectionPosition);
                            Log.e("SERVICE oper", orderoperator);
                        }
                        if (orderoperator != null && orderoperator.contains("NPCL")) {
                            selectionPosition = adapter.getPosition("NPCL (Noida Power Company Limited)");
                            spnOperator.setSelection(selectionPosition);
                            Log.e("SERVICE oper", orderoperator);
                        }
                        if (orderoperator != null && orderoperator.contains("CSEB")) {
                            selectionPosition = adapter.getPosition("CPDCL (Chhattisgarh State Electricity Board)");
                            spnOperator.setSelection(selectionPosition);
                            Log.e("SERVICE oper", orderoperator);
                        }


                        // Refilled values survive the listener's first call because repeatFlag is
                        // true.
                        txtConsumerNo.setText(ordermobileno);
                        txtbillunit.setText(strbu);
                        txtcycle.setText(strpc);
                        Log.e("SERVICE con", ordermobileno);
                        Log.e("SERVICE INTENT", orderservice);
                    }
				}
			}


		}
		
		// Android calls this both for the user's picks and for the spinner's initial selection, so
		// it also runs once after the restore code above.
		spnOperator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				
				// Hides the soft keyboard; a null token is passed when nothing has focus.
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				sOperator = spnOperator.getSelectedItem().toString();					
				Log.e("sOperator", sOperator);
				
				// Example: restored at position 3, the user picks 5, so the message hides and the
				// visible fields are cleared; picking 3 again keeps them.
				int spnInt = spnOperator.getSelectedItemPosition();						
				if (spnInt !=selectionPosition)
				{
					lblMsgele.setVisibility(View.GONE);
					if(txtConsumerNo.getVisibility()==View.VISIBLE){
						txtConsumerNo.setText(null);
					}
                    if(txtcycle.getVisibility()==View.VISIBLE){
						txtcycle.setText(null);
					}
                    if(txtbillunit.getVisibility()==View.VISIBLE){
						txtbillunit.setText(null);
					}
				}
							
				// Each operator branch sets field visibility, a maximum input length, the hints
				// and the biller code; checkField later enforces the exact length for that code.
				if (sOperator.equalsIgnoreCase("BSES Rajdhani")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
					txtipCons.setHint("CA No");
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
                    spnCity.setVisibility(View.GONE);
					biller = "01";

                    // Visibility was just set above, so this clears exactly the fields this
                    // operator uses, but only when no restore flag is set.
                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
                        if(txtbillunit.getVisibility()==View.VISIBLE){
                            txtbillunit.setText(null);
                        }
                    }
				}
				
				else if (sOperator.equalsIgnoreCase("BEST")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
					txtipCons.setHint("Consumer No");
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
                    spnCity.setVisibility(View.GONE);
					biller = "03";

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
                        if(txtbillunit.getVisibility()==View.VISIBLE){
                            txtbillunit.setText(null);
                        }
                    }
				}
				
				else if (sOperator.equalsIgnoreCase("Reliance Energy")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
					txtipCons.setHint("Account No");
					txtcycle.setVisibility(View.GONE);
					// The bill-unit field serves as a two-character cycle number here; checkField
					// case "02" requires exactly 2 characters.
					txtbillunit.setVisibility(View.VISIBLE);
					txtbillunit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
					txtipbu.setHint("Cycle No");
                    spnCity.setVisibility(View.GONE);
					biller ="02";

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
                        if(txtbillunit.getVisibility()==View.VISIBLE){
                            txtbillunit.setText(null);
                        }
                    }
				}
				
				else if (sOperator.equalsIgnoreCase("Torrent Power")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
					txtipCons.setHint("Service Number");
					spnCity.setVisibility(View.VISIBLE);
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
					biller ="05";

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
                        if(txtbillunit.getVisibility()==View.VISIBLE){
                            txtbillunit.setText(null);
                        }
                    }
				}
				
				else if (sOperator.equalsIgnoreCase("MSEDCL")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtipCons.setHint("Consumer No");
					spnCity.setVisibility(View.GONE);
					txtcycle.setVisibility(View.VISIBLE);
					txtbillunit.setVisibility(View.VISIBLE);
					txtipbu.setHint("Billing Unit");
					txtippc.setHint("Processing Cycle");
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
					txtbillunit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
					biller ="04";

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
						if(txtbillunit.getVisibility()==View.VISIBLE){
							txtbillunit.setText(null);
						}
					}
				}
				
				else if (sOperator.equalsIgnoreCase("CESC (Calcutta Electricity Supply Ltd)")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtipCons.setHint("Consumer ID");
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
                    spnCity.setVisibility(View.GONE);
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
					biller ="08";

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
						if(txtbillunit.getVisibility()==View.VISIBLE){
							txtbillunit.setText(null);
						}
					}
				}
				
				else if (sOperator.equalsIgnoreCase("BESCOM")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtipCons.setHint("Consumer No");
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                    Log.e("BANGALORE", txtConsumerNo.getText().toString());
					biller ="09";
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
                    spnCity.setVisibility(View.GONE);

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
                        if(txtbillunit.getVisibility()==View.VISIBLE){
                            txtbillunit.setText(null);
                        }
                    }
				}
				
				else if (sOperator.equalsIgnoreCase("CPDCL (Chhattisgarh State Electricity Board)")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtipCons.setHint("Service No");
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
                    spnCity.setVisibility(View.GONE);
					biller = "20";

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
                        if(txtbillunit.getVisibility()==View.VISIBLE){
                            txtbillunit.setText(null);
                        }
                    }
				}
				
				else if (sOperator.equalsIgnoreCase("NDPL (North Delhi Power Limited)")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtipCons.setHint("CA/CRN No");
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
                    spnCity.setVisibility(View.GONE);
					biller ="12";

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
                        if(txtbillunit.getVisibility()==View.VISIBLE){
                            txtbillunit.setText(null);
                        }
                    }
				}
				
				else if (sOperator.equalsIgnoreCase("NPCL (Noida Power Company Limited)")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtipCons.setHint("Consumer No");
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
                    spnCity.setVisibility(View.GONE);
					biller ="18";

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
                        if(txtbillunit.getVisibility()==View.VISIBLE){
                            txtbillunit.setText(null);
                        }
                    }
				}
				
				else if (sOperator.equalsIgnoreCase("MP Madhya Kshetra VV Bhopal")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtipCons.setHint("Consumer No");
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
                    spnCity.setVisibility(View.GONE);
					biller ="17";

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
                        if(txtbillunit.getVisibility()==View.VISIBLE){
                            txtbillunit.setText(null);
                        }
                    }
				}
				
				else if (sOperator.equalsIgnoreCase("Rajasthan Vidyut Vitran Nigam Limited")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtipCons.setHint("K No");
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
                    spnCity.setVisibility(View.GONE);
					biller ="16";

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
                        if(txtbillunit.getVisibility()==View.VISIBLE){
                            txtbillunit.setText(null);
                        }
                    }
				}
				
				else if (sOperator.equalsIgnoreCase("MP Paschim Kshetra VV Co")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtipCons.setHint("Consumer No");
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
                    spnCity.setVisibility(View.GONE);
					biller ="19";

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
                        if(txtbillunit.getVisibility()==View.VISIBLE){
                            txtbillunit.setText(null);
                        }
                    }
				}
				
				else if (sOperator.equalsIgnoreCase("BSES Yamuna")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtipCons.setHint("CA No");
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
                    spnCity.setVisibility(View.GONE);
					biller ="11";

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
                        if(txtbillunit.getVisibility()==View.VISIBLE){
                            txtbillunit.setText(null);
                        }
                    }
				}
				else if (sOperator.equalsIgnoreCase("APSPDC LTD")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtipCons.setHint("Service No");
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
                    spnCity.setVisibility(View.GONE);
					biller ="07";

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
                        if(txtbillunit.getVisibility()==View.VISIBLE){
                            txtbillunit.setText(null);
                        }
                    }
				}
				else if (sOperator.equalsIgnoreCase("SPDCTL")) {
					txtConsumerNo.setVisibility(View.VISIBLE);
					txtipCons.setHint("Service Number");
					txtConsumerNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
                    spnCity.setVisibility(View.GONE);
					biller = "10";

                    if(!pFlag && !repeatFlag) {
                        if(txtConsumerNo.getVisibility()==View.VISIBLE){
                            txtConsumerNo.setText(null);
                        }
                        if(txtcycle.getVisibility()==View.VISIBLE){
                            txtcycle.setText(null);
                        }
                        if(txtbillunit.getVisibility()==View.VISIBLE){
                            txtbillunit.setText(null);
                        }
                    }
				}
				else if (sOperator.equalsIgnoreCase("Select Operator")) {
					txtConsumerNo.setVisibility(View.GONE);
                    spnCity.setVisibility(View.GONE);
					txtcycle.setVisibility(View.GONE);
					txtbillunit.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		btnproceed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any operator text containing "Select" counts as no choice, so checkField never
				// runs for it.
				if(sOperator.contains("Select")){
					lblMsgele.setText(sSelectOperator);
					lblMsgele.setVisibility(View.VISIBLE);
				}else{
					// Hidden fields are read too; their text is empty unless a restore path filled
					// it.
					ConNo = txtConsumerNo.getText().toString();
					pc = txtcycle.getText().toString();
					bu = txtbillunit.getText().toString();
                    // Read for every operator, but used only when biller is "05".
                    strCity = spnCity.getSelectedItem().toString();
					// Pads the cycle to at least two characters: "5" becomes "05" and an empty
					// field becomes "0", while "12" is left unchanged.
					if (pc.length()<2){
						pc = "0" +pc;
						Log.e("PC",pc);
					}
                    // For the city-based operator the city name takes the place of the bill unit
                    // in every later payload.
                    if(biller.equalsIgnoreCase("05")) {
                        bu = strCity;
                        Log.e("strcity", strCity);
                    }
                    boolean LoggedIn  =	session.isUserLoggedIn();
                    serv = 4;
			    	Log.e("5", ConNo);
			    	lblMsgele.setVisibility(View.INVISIBLE);
			    	// Emptiness checks run in field order and stop at the first failure, so only
			    	// one message shows at a time.
			    	if(txtConsumerNo.getVisibility()== View.VISIBLE && txtConsumerNo.length()<=0){
						lblMsgele.setVisibility(View.VISIBLE);
						lblMsgele.setText("Consumer Number Should not be Empty");
			    	}
					else if(txtcycle.getVisibility()== View.VISIBLE && txtcycle.length()<=0){
						lblMsgele.setVisibility(View.VISIBLE);
						lblMsgele.setText("Processing Cycle Should not be Empty");
					}
					else if(txtbillunit.getVisibility()== View.VISIBLE && txtbillunit.length()<=0){
						lblMsgele.setVisibility(View.VISIBLE);
						lblMsgele.setText("This field is mandatory");
					}
			    	else {
                        // checkField shows its own message on failure, so nothing else is needed
                        // when it returns false.
                        if (checkField(biller)) {
                            Log.e("suvi", "4");
                            Log.e("4", ConNo);
                            // A logged-out user is sent to login with the form values as extras,
                            // and no request is made.
                            if(!LoggedIn) {
                                Intent intent1 = new Intent(getActivity(), LoginActivity.class);
                                intent1.putExtra("isFromNav", "0");
                                intent1.putExtra("pc",pc);
                                intent1.putExtra("bu",bu);
                                intent1.putExtra("sOperator", sOperator);
                                intent1.putExtra("strCity", strCity);
                                intent1.putExtra("biller", biller);
                                // Order summary before login, with amount fixed at "0.00".
                                // Example: service~operator~123456789~0.00~01.
                                String sOrderSummary = sService + "~" + sOperator + "~" + ConNo + "~" + "0.00" + "~" + biller;
                                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                // The clear is applied first, which wipes all of MyPref; then only
                                // the order key is written and applied.
                                editor.clear();
                                editor.apply();
                                editor.putString("order",sOrderSummary);
                                editor.apply();
                                startActivity(intent1);
                            }else {
                                // Each value defaults to "" when the key is absent, and the empty
                                // value is still sent in the payload.
                                SharedPreferences AuthPref = getActivity().getApplicationContext().getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
                                cid = AuthPref.getString("cid", "");
                                sid = AuthPref.getString("sid", "");
                                ipAddress = AuthPref.getString("ipaddress", "");
                                deviceInfo = AuthPref.getString("deviceinfo", "");
                                identifier = AuthPref.getString("identifier", "");

                                //get version name
                                try {
                                    // If the package lookup fails, version keeps its earlier
                                    // value, which starts as "".
                                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                    version = pInfo.versionName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }

                                // CheckService payload:
                                // cid~sid~version~serv~0.00~ConNo~biller~service. The amount comes
                                // before ConNo here, but after it in the GetOrderNo payload.
                                String ToEncrypt = cid + "~" + sid + "~" + version + "~" + serv + "~0.00~" + ConNo
                                        + "~" + biller + "~" + sService;

                                CryptoProps objCryptoProps = new CryptoProps();
                                objCryptoProps.setRawData(ToEncrypt);
                                // The Key field is read only after MaskData has run on the same
                                // props, then appended after the separator.
                                String Encrypted = CryptoUtil.MaskData(objCryptoProps);
                                Log.e("encrypted data", Encrypted);
                                Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;
                                // Spaces in the finished URL become %20 in doInBackground; no
                                // other characters are encoded.
                                url = BaseUrl + "CheckService.ashx?q=" + Encrypted;
                                // Without a connection no task starts, and the lost-connection
                                // text is shown instead.
                                if (Utility.hasConnection((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                                    new HttpAsyncTask().execute();
                                } else {
                                    lblMsgele.setText(sChkInternet);
                                    lblMsgele.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
				}
			}
		});
		
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Adds the back item handled in onOptionsItemSelected.
		inflater.inflate(R.menu.back, menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.back_menu:
				// Clearing the static flag makes the next repeat-order open of this screen start
				// with empty fields.
				Const_ID.backFlag = false;
				Dashboard dash_frag = new Dashboard();
				FragmentManager frg_mgr = getFragmentManager();
				FragmentTransaction ft = frg_mgr.beginTransaction();
				// Swaps this fragment for the dashboard in the R.id.main container.
				ft.replace(R.id.main, dash_frag);
				ft.commit();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Returns true only when the visible inputs meet the exact length rule for the biller code,
	 * and hides the message label on success. Example: for "04", a 12-character consumer number
	 * with a 3-character bill unit shows the billing-unit message and returns false.
	 */
	public boolean checkField(String checkbiller ){
		boolean checkfield = false;
		switch (checkbiller){
				// The codes "01", "11" and "10" all need exactly 9 characters, matching the length
				// filters their operator branches set.
				case "01":
					if(txtConsumerNo.length()!=9){
						lblMsgele.setVisibility(View.VISIBLE);
						lblMsgele.setText("Consumer Number Should be 9 digit");
					}else{
						lblMsgele.setVisibility(View.INVISIBLE);
						checkfield = true;
					}
					return checkfield;
				case "11":
					if(txtConsumerNo.length()!=9){
						lblMsgele.setVisibility(View.VISIBLE);
						lblMsgele.setText("Consumer Number Should be 9 digit");
					}else{
						lblMsgele.setVisibility(View.INVISIBLE);
						checkfield = true;
					}
					return checkfield;
				case "10":
                    if(txtConsumerNo.length()!=9){
                        lblMsgele.setVisibility(View.VISIBLE);
                        lblMsgele.setText("Consumer Number Should be less than 9 digit");
                    }else{
                        lblMsgele.setVisibility(View.INVISIBLE);
                        checkfield = true;
                    }
                    return checkfield;
				case "17":
                    if(txtConsumerNo.length()!=10){
                        lblMsgele.setVisibility(View.VISIBLE);
                        lblMsgele.setText("Consumer Number Should be 10 digit");
                    }else{
                        lblMsgele.setVisibility(View.INVISIBLE);
                        checkfield = true;
                    }
                    return checkfield;
				case "19":
                    if(txtConsumerNo.length()!=10){
                        lblMsgele.setVisibility(View.VISIBLE);
                        lblMsgele.setText("Consumer Number Should be 10 digit");
                    }else{
                        lblMsgele.setVisibility(View.INVISIBLE);
                        checkfield = true;
                    }
                    return checkfield;
			case "18":
				if(txtConsumerNo.length()!=10){
					lblMsgele.setVisibility(View.VISIBLE);
					lblMsgele.setText("Consumer Number Should be 10 digit");
				}else{
					lblMsgele.setVisibility(View.INVISIBLE);
					checkfield = true;
				}
				return checkfield;
			case "16":
				if(txtConsumerNo.length()!=12){
					lblMsgele.setVisibility(View.VISIBLE);
					lblMsgele.setText("Consumer Number Should be 12 digit");
				}else{
					lblMsgele.setVisibility(View.INVISIBLE);
					checkfield = true;
				}
				return checkfield;
                case "12":
                    if(txtConsumerNo.length()!=11){
                        lblMsgele.setVisibility(View.VISIBLE);
                        lblMsgele.setText("Consumer Number Should be 11 digit");
                    }else{
                        lblMsgele.setVisibility(View.INVISIBLE);
                        checkfield = true;
                    }
                    return checkfield;
                // The only rule with a lower bound instead of an exact length: 9 or more
                // characters pass, and the operator's length filter caps input at 13.
                case "07":
                    if(txtConsumerNo.length()<9){
                        lblMsgele.setVisibility(View.VISIBLE);
                        lblMsgele.setText("Consumer Number Should be 9 digit");
                    }else{
                        lblMsgele.setVisibility(View.INVISIBLE);
                        checkfield = true;
                    }
                    return checkfield;
			case "20":
                if(txtConsumerNo.length()!=10){
                    lblMsgele.setVisibility(View.VISIBLE);
                    lblMsgele.setText("Consumer Number Should be 10 digit");
                }else{
                    lblMsgele.setVisibility(View.INVISIBLE);
                    checkfield = true;
                }
                return checkfield;
			case "03":
				if(txtConsumerNo.length()!=10){
					lblMsgele.setVisibility(View.VISIBLE);
					lblMsgele.setText("Consumer Number Should be 10 digit");
				}else{
					lblMsgele.setVisibility(View.INVISIBLE);
					checkfield = true;
				}
				return checkfield;
			// Checks the consumer number first, so a wrong bill unit is reported only after the
			// consumer number has 12 characters.
			case "04":
                if(txtConsumerNo.length()!=12){
                    lblMsgele.setVisibility(View.VISIBLE);
                    lblMsgele.setText("Consumer Number Should be 12 digit");
                }else{
                    if(txtbillunit.length()!=4){
                        lblMsgele.setVisibility(View.VISIBLE);
                        lblMsgele.setText("Billing Unit Number Should be 4 digit");
                    }
                    else {
                        lblMsgele.setVisibility(View.INVISIBLE);
                        checkfield = true;
                    }
                }
                return checkfield;
			// Checks only that a real city was picked; an empty service number has already been
			// stopped in onClick.
			case "05":
                if(strCity.contains("Select")){
                    lblMsgele.setText(sSelectCity);
                    lblMsgele.setVisibility(View.VISIBLE);
                }
                else{
                    lblMsgele.setVisibility(View.INVISIBLE);
                    checkfield = true;
                }
                return checkfield;
            case "08":
                if(txtConsumerNo.length()!=11){
                    lblMsgele.setVisibility(View.VISIBLE);
                    lblMsgele.setText("Consumer Number Should be 11 digit");
                }else{
                    lblMsgele.setVisibility(View.INVISIBLE);
                    checkfield = true;
                }
                return checkfield;
			case "09":
                if(txtConsumerNo.length()!=10){
                    lblMsgele.setVisibility(View.VISIBLE);
                    lblMsgele.setText("Consumer Number Should be 10 digit");
                }else{
                    lblMsgele.setVisibility(View.INVISIBLE);
                    checkfield = true;
                }
                return checkfield;
                // Needs a 9-character account number and a 2-character cycle, which sits in the
                // bill-unit field.
                case "02":
                    if(txtConsumerNo.length()!=9){
                        lblMsgele.setVisibility(View.VISIBLE);
                        lblMsgele.setText("Consumer Number Should be 9 digit");
                    }else{
                        if (txtbillunit.length()!=2){
                            lblMsgele.setVisibility(View.VISIBLE);
                            lblMsgele.setText("bill unit Should be 2 digit");
                        }else{
                            lblMsgele.setVisibility(View.INVISIBLE);
                            checkfield = true;
                        }
                    }
                    return checkfield;
			default:
				break;
		}
		// Reached only for biller codes with no case above, so Proceed does nothing further for
		// them.
		return false;
	}


	/**
	 * First request: CheckService. A "1" result code leads to GetOrderNo; other codes open a
	 * session or upgrade dialog, or show the reply's message.
	 */
	private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {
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
				// Reads the shared url at run time, so it must be set before execute() is called.
				URL url_connect = new URL(url.replace(" ", "%20"));

				URLConnection urlConn = url_connect.openConnection();
				// A non-HTTP connection throws here, and the catch below turns it into the same
				// error string as a failed request.
				if (!(urlConn instanceof HttpURLConnection))
					throw new IOException("URL is not an Http URL");
				HttpURLConnection httpConn = (HttpURLConnection) urlConn;

				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				// ReqTimeout is read from the R.string.Timeout resource in milliseconds.
				httpConn.setConnectTimeout(ReqTimeout);
				httpConn.setReadTimeout(ReqTimeout);
				// Only HTTP 200 is read and decrypted; any other status becomes "0~" plus the
				// request-error text.
				int response = httpConn.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					in = httpConn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String line = "";
					StringBuilder str = new StringBuilder();
					// Lines are joined with no separator, so the masked reply is treated as one
					// line.
					while ((line = reader.readLine()) != null) {
						str.append(line);
					}
					in.close();
					strResponse = str.toString();
		      		//Decrypt response string
		      		CryptoProps objCryptoProps = new CryptoProps();
		      		objCryptoProps.RawDataEncrypted = strResponse;
		      		strResponse = CryptoUtil.DeMaskData(objCryptoProps);
		      		Log.e("strResponse", strResponse);
				}
				else {
					strResponse ="0~"+sRequestError;
					Log.e("strResponse", strResponse);
				}
			} catch (Exception e) {
				e.printStackTrace();
				strResponse ="0~"+sRequestError;
			} finally{
				// Closes the stream when an exception skipped the close inside the try.
				try{
					if (in != null)
						in.close();
				}catch(Exception ec)
				{
					ec.printStackTrace();
					strResponse ="0~"+sRequestError;

				}
			}
			return null;
		}
		
		@Override
     	protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the detach check, so it does not stay on screen after
			// the fragment leaves.
			if (pDialog.isShowing())
				pDialog.dismiss();
			// If the fragment is no longer attached, nothing more runs and the chain stops here.
			if (getActivity() == null)
				return;

			Log.e("strResponse", strResponse);
			// Example: "1~OK~x~PROMO~50" splits into 5 parts, with the code at index 0 and the
			// message at index 1.
			String[] sArr= strResponse.split("~"); 
			if(sArr.length >=2){
				sMsg = sArr[1];
				String resultcode = sArr[0];
				if(resultcode.equalsIgnoreCase("1")){
					// Promo fields are kept only when both differ from "0"; otherwise promo_code
					// and promo_amt are null, as before any order, and are still written to MyPref
					// later.
					if (!sArr[3].equalsIgnoreCase("0") && !sArr[4].equalsIgnoreCase("0"))
					{
						promo_code =sArr[3];
						promo_amt= sArr[4];
						Log.e("Promocode ",promo_code);
						Log.e("PromoAmt ",promo_amt);
					}
					else
					{
						promo_code = null;
						promo_amt = null;
					}
					// GetOrderNo payload: cid~sid~version~serv~ConNo~0.00~biller followed by three
					// empty fields.
					String ToEncrypt=cid+"~"+sid+"~"+version+"~"+serv+"~"+ConNo+"~0.00~"+biller+"~~~";
					
					//Encrypt
					CryptoProps objCryptoProps = new CryptoProps();
					objCryptoProps.setRawData(ToEncrypt);
					String Encrypted = CryptoUtil.MaskData(objCryptoProps);
					Encrypted = Encrypted +ExtSeparator+objCryptoProps.Key;
					
					// Overwritten before the next task starts, because that task reads url in its
					// doInBackground.
					url=BaseUrl+"GetOrderNo.ashx?q="+Encrypted;
					if(Utility.hasConnection((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))){
						new HttpAsyncTaskGetOrder().execute();
					}else{
						lblMsgele.setText(sChkInternet);
				    	lblMsgele.setVisibility(View.VISIBLE);
					}
				}
				else{
					// Session Expire or Upgrade App
					boolean sessionFlag = false;
					boolean upgradeFlag = false;
					// The result code is compared with the session and upgrade codes from
					// resources. Either one opens CustomDialog with the reply's message; any other
					// code only shows the message in the label.
					if(sArr[0].equalsIgnoreCase(getResources().getString(R.string.Session_Code)))
					{
						sessionFlag = true;
					}else if(sArr[0].equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code)))
					{
						upgradeFlag = true;
					}
					if(sessionFlag || upgradeFlag)
					{
						CustomDialog cdd = new CustomDialog(sMsg,getActivity(),sessionFlag,upgradeFlag);
						cdd.show();
					}else{
						lblMsgele.setVisibility(View.VISIBLE);
						lblMsgele.setText(sMsg);
					}
				}
			}
		}
	}

	/**
	 * Last request: ElectricityCheck. Success here means both the result and error codes are "0",
	 * unlike the "1" that the other two tasks check.
	 */
	private class HttpTranscAsyncTask extends AsyncTask<Void, Void, Void> {
		String strResponse = "";
		
		@Override
    	protected void onPreExecute() {
			super.onPreExecute();
			// Replaces the shared pDialog; the GetOrderNo dialog was already dismissed before this
			// task started.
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
				if (!(urlConn instanceof HttpURLConnection))
					throw new IOException("URL is not an Http URL");
				HttpURLConnection httpConn = (HttpURLConnection) urlConn;

				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				httpConn.setConnectTimeout(ReqTimeout);
				httpConn.setReadTimeout(ReqTimeout);
				int response = httpConn.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					in = httpConn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String line = "";
					StringBuilder str = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						str.append(line);
					}
					in.close();
					strResponse = str.toString();
		      		//Decrypt response string
		      		CryptoProps objCryptoProps = new CryptoProps();
		      		objCryptoProps.RawDataEncrypted = strResponse;
		      		strResponse = CryptoUtil.DeMaskData(objCryptoProps);
		      		Log.e("strResponse", strResponse);
				}
				else {
					// "0~error" has only 2 parts, so onPostExecute takes its else branch and shows
					// sRequestError.
					strResponse ="0~"+sRequestError;
				}
			} catch (Exception e) {
				e.printStackTrace();
				strResponse ="0~"+sRequestError;
			} finally{
				try{
					if (in != null)
						in.close();
				}catch(Exception ec)
				{
					ec.printStackTrace();
					strResponse ="0~"+sRequestError;
				}
			}
			return null;
		}
		
		@Override
     	protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pDialog.isShowing())
				pDialog.dismiss();
			if (getActivity() == null)
				return;

			Log.e("strResponse", strResponse);
			// Fields are read only when the count passes 4; the success branch reads sArr[4] and
			// sArr[5] only when the reply has them, and "NA" stands for a missing due date.
			String[] sArr= strResponse.split("~"); 
			if(sArr.length >=4){
				// Reply layout: result code, error code, message, amount, then optional session
				// and due date.
				strResultCode = sArr[0];
				strErrCode = sArr[1];
				strMsg = sArr[2];
				strAmt = sArr[3]; 
				if(strResultCode.equalsIgnoreCase("0") && strErrCode.equalsIgnoreCase("0"))
				{				
					strsession =sArr.length > 4 ? sArr[4] : "";
                    strDueDate = sArr.length > 5 ? sArr[5] : "NA";
					// Example: service~operator~123456789~450.00~Electricity Payment~0, stored as
					// "order" for the summary screen.
					String sOrderSummary = sService + "~" + sOperator + "~" + ConNo + "~" + strAmt + "~"
							+ opproduct + "~" + servCharge;
					Log.e("electri para", sOrderSummary);
					String electri_xtra = strOrderno +"~"+biller+ "~"+ bu + "~" + pc +strDueDate;
					Log.e("electri_xtra",electri_xtra);
					// MyPref is cleared and applied first, then every key is written; a null promo
					// value given to putString acts as removing that key.
					SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.clear();
					editor.apply();
					editor.putString("order",sOrderSummary);
					editor.putString("promoCode",promo_code);
					editor.putString("promoAmt",promo_amt);
					editor.putString("strOrderno",strOrderno);
					editor.putString("biller",biller);
					editor.putString("bu",bu);
					editor.putString("pc",pc);
                    editor.putString("DueDate",strDueDate);
					editor.putString("ftlsession",strsession);
					editor.apply();
					// Started after the second apply(), so the preferences written above are in
					// memory before the new activity reads them.
					Intent intent2 = new Intent(getActivity(), OrderSummaryActivity.class);
			    	startActivity(intent2);
				}
				else{
					lblMsgele.setVisibility(View.VISIBLE);
                    // Replaces every literal "Q+E" in the message with "-".
                    if(strMsg.contains("Q+E")){
                        strMsg=strMsg.replace("Q+E","-");
                        Log.e("STRLOG", strMsg);
                    }
                    // A message containing this phrase is replaced with a fixed prompt to check
                    // the input.
                    if(strMsg.contains("Either no bill pending")){
                        String replaceMsg="Data entered seems incorrect. Please check and try again.";
                        lblMsgele.setText(replaceMsg);
                    }
                    else {
                        lblMsgele.setText(strMsg);
                    }
				}
			}else{
				lblMsgele.setVisibility(View.VISIBLE);
				lblMsgele.setText(sRequestError);
			}
		}
	}

	/**
	 * Middle request: GetOrderNo. A "1" reply carries the order number, which goes into the
	 * ElectricityCheck payload.
	 */
	class HttpAsyncTaskGetOrder extends AsyncTask<Void, Void, Void> {
		String strResponse = "";
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replaces the shared pDialog; the CheckService dialog was already dismissed in that
			// task's onPostExecute.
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
				if (!(urlConn instanceof HttpURLConnection))
					throw new IOException("URL is not an Http URL");
				HttpURLConnection httpConn = (HttpURLConnection) urlConn;
	
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				httpConn.setConnectTimeout(ReqTimeout);
				httpConn.setReadTimeout(ReqTimeout);
				int response = httpConn.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					in = httpConn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String line = "";
					StringBuilder str = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						str.append(line);
					}
					in.close();
					strResponse = str.toString();
					//Decrypt response string
					CryptoProps objCryptoProps = new CryptoProps();
					objCryptoProps.RawDataEncrypted = strResponse;
					strResponse = CryptoUtil.DeMaskData(objCryptoProps);
					Log.e("strResponse", strResponse);
				}
				else {
					strResponse ="0~"+sRequestError;
				}
			} catch (Exception e) {
				e.printStackTrace();
				strResponse ="0~"+sRequestError;
			} finally{
				try{
					if (in != null)
						in.close();
				}catch(Exception ec)
				{
					ec.printStackTrace();
					strResponse ="0~"+sRequestError;
				}
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pDialog.isShowing())
				pDialog.dismiss();
			if (getActivity() == null)
				return;
			Log.e("strRes ORDER NUMBER", strResponse);
			String[] sArr = strResponse.split("~");
			// Replies with fewer than 2 parts, which a well-formed reply never has, are ignored
			// with no message.
			if (sArr.length >= 2) {
				String resultcode = sArr[0];
				if (resultcode.equalsIgnoreCase("1")) {
					strOrderno = sArr[1];
					Log.e("ORDER No.", strOrderno);
	
					// For the city-based operator the spinner is read again, so bu holds the city
					// selected when this reply arrives.
					if(biller.equalsIgnoreCase("05")) {
						strCity = spnCity.getSelectedItem().toString();
						bu = strCity;
						Log.e("strcity Transac", bu);
					}
					// ElectricityCheck payload with 13 fields:
					// cid~sid~version~biller~ConNo~bu~pc~1~test~order number~ip~device
					// info~identifier.
					String ToEncrypt = cid + "~" + sid + "~" + version + "~" + biller + "~" + ConNo
							+ "~" + bu + "~" + pc + "~1~test~"
							+ strOrderno + "~" + ipAddress + "~" + deviceInfo + "~" + identifier;
					//Encrypt
					CryptoProps objCryptoProps2 = new CryptoProps();
					objCryptoProps2.setRawData(ToEncrypt);
	
					String Encrypted2 = CryptoUtil.MaskData(objCryptoProps2);
					Encrypted2 = Encrypted2 + ExtSeparator + objCryptoProps2.Key;
	
					// The order request reads url at run time, so it is set here before execute().
					url = BaseUrl + "ElectricityCheck.ashx?q=" + Encrypted2;
					
					// Same connectivity gate as Proceed: without a connection the chain stops and
					// the lost-connection text is shown.
					if(Utility.hasConnection((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))){
						new HttpTranscAsyncTask().execute();
					}else {
						lblMsgele.setText(sChkInternet);
						lblMsgele.setVisibility(View.VISIBLE);
					}
				} else {
					// When the order-number call fails, its message is shown in the label.
					sMsg = sArr[1];
					Log.e("Message", sMsg);
					// The label is shown before its text is set; both calls run on the UI thread
					// in onPostExecute.
					lblMsgele.setVisibility(View.VISIBLE);
					lblMsgele.setText(sMsg);
				}
			}
		}
	}
}
