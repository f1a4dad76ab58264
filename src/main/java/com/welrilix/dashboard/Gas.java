/*
 * Runs the gas bill payment screen: the user picks an operator from a spinner, enters the number
 * that operator needs, and on Proceed the input is checked on the device and then passed through
 * three chained server calls. The spinner listener sets the biller code, input length limit and
 * hint, and which fields are visible; the Proceed handler validates with checkField. A user who is
 * not logged in is sent to LoginActivity with the order saved; otherwise HttpAsyncTask,
 * HttpAsyncTaskGetOrder and HttpTranscAsyncTask run one after another. Each task starts the next
 * from its onPostExecute by rewriting the shared url field, and the last one stores the order in
 * MyPref and opens OrderSummaryActivity.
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
 * Each task's onPostExecute reads most of the fields below, which the click handler or the
 * previous task has already filled, so the order of the call chain matters.
 */
public class Gas extends Fragment{
	
	Button btnproceed;
	UserSessionManager session;
	EditText txtconsNo,txtbiller,txtbillamt;
	TextView lblMsg;
	Spinner spnOperator;

	ProgressDialog pDialog;
	/**
	 * ReqTimeout is used as both the connect and the read timeout of every request, in
	 * milliseconds as HttpURLConnection expects. serv is set to 5 on each Proceed click and is
	 * sent in the CheckService and GetOrderNo payloads.
	 */
	int ReqTimeout,serv=0;
	String cid,sid,strResultCode,strErrCode,strMsg,strOrderno,strsession;
	String BaseUrl,version,ConNo,BillerGrp,pc,sOperator;
	/**
	 * biller holds the two-character code that the spinner listener picks for the operator ("06",
	 * "15", "14", "13", or "" for the placeholder), and checkField switches on it. servCharge and
	 * opproduct go only into the order summary string written by HttpTranscAsyncTask.
	 */
	String sWait,strbillAmt,biller,servCharge="0",opproduct="GasPayment",sService;
	/**
	 * url is shared by all three tasks. Each doInBackground reads it, and the previous step
	 * overwrites it just before it starts the next task, so only one request should be in flight
	 * at a time.
	 */
	String url,sChkInternet,ExtSeparator,sRequestError,sSelectOperator,sConcumerNoReqd,invalidConsumer,sMsg,strAmt;
	String ipAddress, deviceInfo,identifier,strDueDate="";
	/**
	 * When either flag is true the spinner listener keeps the text restored from the intent and
	 * does not clear it.
	 */
	boolean repeatFlag,pFlag;
	/**
	 * Set when a selection is restored from the intent. The listener compares the current position
	 * with it to decide whether the user really changed operator.
	 */
	int selectionPosition;
	TextInputLayout txtipCons;

	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		SharedPreferences sp= this.getActivity().getSharedPreferences("MyBackPref",Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("fragment", "Gas").apply();

		View rootView = inflater.inflate(R.layout.fragment_gas,container, false);
		spnOperator=(Spinner) rootView.findViewById(R.id.spngasOperator);
		btnproceed=(Button) rootView.findViewById(R.id.btngasProceed);  
		txtconsNo=(EditText) rootView.findViewById(R.id.txtcustNo);
		txtbiller=(EditText) rootView.findViewById(R.id.txtbillgrp);
		txtbillamt=(EditText) rootView.findViewById(R.id.txtbillamt);
		txtipCons=(TextInputLayout) rootView.findViewById(R.id.input_layout_consumer);
		lblMsg=(TextView) rootView.findViewById(R.id.lblMsg);
		// All inputs start hidden. The spinner listener makes visible only the fields the chosen
		// operator needs.
		lblMsg.setVisibility(View.INVISIBLE);
		txtconsNo.setVisibility(View.GONE);
		txtbiller.setVisibility(View.GONE);
		txtbillamt.setVisibility(View.GONE);
		
		sWait=getResources().getString(R.string.Wait);
		sRequestError =getResources().getString(R.string.request_error);
		// The Timeout resource must parse as an int. Otherwise parseInt throws and creating the
		// view fails.
		ReqTimeout=Integer.parseInt(getResources().getString(R.string.Timeout));
		sService=getResources().getString(R.string.gas);
		ExtSeparator=getResources().getString(R.string.ExtSeparator);
		BaseUrl=getResources().getString(R.string.BaseUrl);
		sChkInternet= getResources().getString(R.string.InternetConnectionLost);
		sConcumerNoReqd=getResources().getString(R.string.ConsumerNoReqd);
		invalidConsumer=getResources().getString(R.string.InvalidConsumerNo);
		sSelectOperator=getResources().getString(R.string.SelectOperator);
		session=new UserSessionManager(getActivity());

		// The listener and the restore code match spinner entries by their label text, so the
		// array entries must match those strings exactly.
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),R.array.gas_operator_arrays, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.spinner_textview);
		spnOperator.setAdapter(adapter);
		final Intent bundle=getActivity().getIntent();
		if(bundle!=null)
		{
			// The pageFlag path restores a previous attempt together with its error message. The
			// "mobileno" extra is used as the consumer number and "bu" as the biller group. When
			// pageFlag is true the "service" extra must be present, or the equalsIgnoreCase call
			// below throws.
			pFlag=bundle.getBooleanExtra("pageFlag",false);
			if(pFlag)
			{
				String SERVICE = bundle.getStringExtra("service");
				String con = bundle.getStringExtra("mobileno");
				String serror = bundle.getStringExtra("strMsg");
				String strAmt=bundle.getStringExtra("strbillAmt");
				String sbillgrp=bundle.getStringExtra("bu");
				String  sOperator = bundle.getStringExtra("operator");
				if(SERVICE.equalsIgnoreCase("Gas Payment"))
				{
					Log.e("SERROR",serror);
					// getPosition returns -1 when the operator text is not one of the adapter's
					// labels.
					selectionPosition = adapter.getPosition(sOperator);
					spnOperator.setSelection(selectionPosition);
					txtconsNo.setText(con);
					txtbiller.setText(sbillgrp);
					txtbillamt.setText(strAmt);
					txtconsNo.setVisibility(View.VISIBLE);
					lblMsg.setVisibility(View.VISIBLE);
					lblMsg.setText(serror);
					Log.e("SERVICE INTENT",SERVICE);
					Log.e("Consumer INTENT",con);
				}
			}
		}
		//On Back press
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			// The "Flag" extra marks a repeated order. Its fields are refilled only if backFlag is
			// still set.
			repeatFlag=extras.getBoolean("Flag");

			if(repeatFlag)
			{
				String orderservice = extras.getString("service");
				String ordermobileno = extras.getString("mobileno");
				String strbu = extras.getString("billingunit");
				String orderoperator = extras.getString("operator");
				if ((orderservice != null) && (orderservice.equalsIgnoreCase("Gas Bill Pay"))) 
				{
					// Const_ID.backFlag is static and shared. The back menu item below clears it,
					// so after leaving through that item a repeated order opens with empty fields
					// instead of the old values.
					if(!Const_ID.backFlag)
					{
						txtconsNo.setText("");
						txtbiller.setText("");
					}
					else
					{
						// The stored operator text is matched by substring to one of three spinner
						// labels. Any other text is looked up as an exact label.
						if ((orderoperator != null) && (orderoperator.contains("MGL"))) 
						{
							selectionPosition = adapter.getPosition("MGL");
							spnOperator.setSelection(selectionPosition);
							Log.e("SERVICE oper", orderoperator);
						} 
						else if ((orderoperator != null) && (orderoperator.contains("GGCL"))) 
						{
							selectionPosition = adapter.getPosition("Gujrat Gas");
							spnOperator.setSelection(selectionPosition);
							Log.e("SERVICE oper", orderoperator);

						} 
						else if ((orderoperator != null) && (orderoperator.contains("ADANI"))) 
						{
							selectionPosition = adapter.getPosition("Adani Gas");
							spnOperator.setSelection(selectionPosition);
							Log.e("SERVICE oper", orderoperator);
						}
						else 
						{
							selectionPosition = adapter.getPosition(orderoperator);
							spnOperator.setSelection(selectionPosition);

						}
						txtconsNo.setText(ordermobileno);
						txtbiller.setText(strbu);
					}
				}
			}
		}
		//spinner listener
		spnOperator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,View selectedItemView,int position, long id) {
				InputMethodManager inputManager =(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden using the focused view's window token. If nothing has
				// focus, null is passed.
				inputManager.hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null : getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				sOperator = spnOperator.getSelectedItem().toString();
				int spnOpt=spnOperator.getSelectedItemPosition();
				// The message and consumer number are cleared only when the new position differs
				// from the restored one, so a restored error stays visible after the automatic
				// first callback.
				if(spnOpt!=selectionPosition)
				{
					lblMsg.setVisibility(View.GONE);
					txtconsNo.setText(null);
				}
				// Code 06 is the only operator that also shows the biller group field.
				// checkField("06") needs exactly 12 characters and a non-empty biller group.
				if (sOperator.equalsIgnoreCase("MGL"))
				{
					biller="06";
					txtbiller.setVisibility(View.VISIBLE);
					txtbillamt.setVisibility(View.GONE);
					txtconsNo.setVisibility(View.VISIBLE);
					// The length filter caps typing at 12, so the exact-length check in checkField
					// can fail only on shorter input.
					int maxLength = 12;    // declaring the maximum limit
					txtconsNo.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
					txtipCons.setHint("CA No");
					lblMsg.setVisibility(View.VISIBLE);
					// On a fresh screen (neither flag set) every visible field is emptied when the
					// operator changes. Fields hidden just above keep their text.
					if (!pFlag && !repeatFlag)
					{
						if(txtconsNo.getVisibility()== View.VISIBLE)
							txtconsNo.setText(null);
						if(txtbillamt.getVisibility()== View.VISIBLE)
							txtbillamt.setText(null);
						if(txtbiller.getVisibility()== View.VISIBLE)
							txtbiller.setText(null);
					}
				} 
				else if(sOperator.equalsIgnoreCase("Select Operator"))
				{
					biller="";
					txtconsNo.setVisibility(View.GONE);
					txtbiller.setVisibility(View.GONE);
					txtbillamt.setVisibility(View.GONE);
					lblMsg.setVisibility(View.GONE);

				}
				else if (sOperator.equalsIgnoreCase("Adani Gas"))
				{
					biller="15";
					txtbillamt.setVisibility(View.GONE);
					int maxLength = 10;    // declaring the maximum limit
					txtconsNo.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
					txtconsNo.setVisibility(View.VISIBLE);
					txtconsNo.requestFocus();
					txtipCons.setHint("Customer ID");
					txtbiller.setVisibility(View.GONE);
					if (!pFlag && !repeatFlag)
					{
						if(txtconsNo.getVisibility()==View.VISIBLE)
							txtconsNo.setText(null);
						if(txtbillamt.getVisibility()==View.VISIBLE)
							txtbillamt.setText(null);
						if(txtbiller.getVisibility()==View.VISIBLE)
							txtbiller.setText(null);
					}
				}
				else if (sOperator.equalsIgnoreCase("Gujrat Gas"))
				{
					biller="14";
					txtconsNo.setVisibility(View.VISIBLE);
					txtbillamt.setVisibility(View.GONE);
					txtipCons.setHint("Service No");
					int maxLength = 9;    // declaring the maximum limit
					txtconsNo.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
					txtconsNo.requestFocus();
					txtbiller.setVisibility(View.GONE);
					if (!pFlag && !repeatFlag)
					{
						if(txtconsNo.getVisibility()==View.VISIBLE)
							txtconsNo.setText(null);
						if(txtbillamt.getVisibility()==View.VISIBLE)
							txtbillamt.setText(null);
						if(txtbiller.getVisibility()==View.VISIBLE)
							txtbiller.setText(null);
					}
				}
				else if (sOperator.equalsIgnoreCase("IGL"))
				{
					biller="13";
					txtconsNo.setVisibility(View.VISIBLE);
					txtconsNo.requestFocus();
					int maxLength = 15;    // declaring the maximum limit
					txtconsNo.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
					txtipCons.setHint("Business Partner No.");
					txtbillamt.setVisibility(View.GONE);
					txtbiller.setVisibility(View.GONE);
					if (!pFlag && !repeatFlag)
					{
						if(txtconsNo.getVisibility()==View.VISIBLE)
							txtconsNo.setText(null);
						if(txtbillamt.getVisibility()==View.VISIBLE)
							txtbillamt.setText(null);
						if(txtbiller.getVisibility()==View.VISIBLE)
							txtbiller.setText(null);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		//Button Proceed
		btnproceed.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The button is disabled at once so a second tap cannot start a second request
				// chain. Each rejection branch below, and each failing step of the tasks, enables
				// it again.
				btnproceed.setEnabled(false);
				boolean LoggedIn = session.isUserLoggedIn();
				serv=5;
				ConNo= txtconsNo.getText().toString();
				BillerGrp = txtbiller.getText().toString();
				sOperator = spnOperator.getSelectedItem().toString();
				// Validation does not stop here. For the placeholder, the inputs are hidden and
				// biller is "", so checkField returns false without touching lblMsg, and the
				// "select operator" text stays on screen.
				if (sOperator.equalsIgnoreCase("Select Operator"))
				{
					lblMsg.setVisibility(View.VISIBLE);
					lblMsg.setText(sSelectOperator);
					btnproceed.setEnabled(true);
				}
				if (biller.equalsIgnoreCase("13"))
				{
					strbillAmt="1";
				}
				else 
				{
					strbillAmt="1";
				}
				
				// The checks run in order: empty consumer number, then empty biller group, then
				// the per-operator rules in checkField. Only the first failure is shown.
				if(txtconsNo.getVisibility() == View.VISIBLE && txtconsNo.length()<=0 )
				{
					lblMsg.setVisibility(View.VISIBLE);
					lblMsg.setText(sConcumerNoReqd);
					btnproceed.setEnabled(true);
				}
				else if(txtbiller.getVisibility() == View.VISIBLE && txtbiller.length()<=0 )
				{
					lblMsg.setVisibility(View.VISIBLE);
					lblMsg.setText("Please Enter Biller Group !");
					btnproceed.setEnabled(true);
				}
				else if(checkField(biller))
				{
					// For a user who is not logged in, the order is saved and LoginActivity opens.
					// The button is not enabled again on this path.
					if(!LoggedIn)
					{
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						intent.putExtra("isFromNav", "0");
						intent.putExtra("pc", pc);
						intent.putExtra("bu", BillerGrp);
						intent.putExtra("sOperator", sOperator);
						intent.putExtra("biller", biller);

						// The summary is tilde-separated as
						// service~operator~consumer~amount~biller. For example, operator label X,
						// consumer 123456789012, amount 1 and code 06 give
						// "<service>~X~123456789012~1~06".
						String sOrderSummary=sService+"~"+sOperator+"~"+ConNo+"~"+strbillAmt+"~"+biller;
						SharedPreferences pref =getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						// Clearing and applying before writing removes every key left in MyPref by
						// earlier orders, so only this summary remains.
						editor.clear();
						editor.apply();
						editor.putString("order", sOrderSummary);
						editor.apply();
						startActivity(intent);
					}
					else
					{
						// Missing credentials default to "", and the request is still sent with
						// empty fields.
						SharedPreferences  AuthPref=getActivity().getApplicationContext().getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
						cid=AuthPref.getString("cid", "");
						sid=AuthPref.getString("sid", "");
						ipAddress=AuthPref.getString("ipaddress","");
						deviceInfo=AuthPref.getString("deviceinfo" ,"");
						identifier=AuthPref.getString("identifier" ,"");
						try {
							// If the package lookup fails, version keeps its previous value.
							// String concatenation writes a null version as "null".
							PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
							version = pInfo.versionName;
						} catch (PackageManager.NameNotFoundException e1) {
							e1.printStackTrace();
						}
						// The CheckService payload is
						// cid~sid~version~serv~0.00~consumer~biller~service, with a fixed amount
						// of 0.00.
						String ToEncrypt = cid +"~"+ sid + "~" + version + "~" + serv + "~0.00~" + ConNo + "~" + biller +"~"+sService;
						CryptoProps objCryptoProps = new CryptoProps();
						objCryptoProps.setRawData(ToEncrypt);
						String Encrypted = CryptoUtil.MaskData(objCryptoProps);
						// The key from the CryptoProps object is appended after ExtSeparator, and
						// the pair becomes the q query value. Only spaces are escaped later, in
						// doInBackground.
						Encrypted = Encrypted+ExtSeparator+objCryptoProps.Key;
						url = BaseUrl+"CheckService.ashx?q=" + Encrypted;
						ConnectivityManager conman = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
						// Connectivity is checked before the task is started. When offline, the
						// message is shown and the button is enabled again.
						if(Utility.hasConnection(conman))
						{
							new HttpAsyncTask().execute();
						}
						else
						{
							lblMsg.setText(sChkInternet);
							lblMsg.setVisibility(View.VISIBLE);
							btnproceed.setEnabled(true);
						}
					}
				}
				else
					btnproceed.setEnabled(true);
			}

		});
		return rootView;
	}
	//Option Menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.back, menu);
	}
	//Item Selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.back_menu:
				// Clearing backFlag makes a later repeated-order load empty the fields. The
				// Dashboard then replaces this fragment in the R.id.main container.
				Const_ID.backFlag = false;
				Fragment dash_frag = new Dashboard();
				FragmentManager frg_mgr = getFragmentManager();
				FragmentTransaction ft = frg_mgr.beginTransaction();
				ft.replace(R.id.main, dash_frag);
				ft.commit();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

//Field Check
	public boolean checkField(String checkbiller) 
	{
		boolean checkfield=false;
		switch(checkbiller)
		{
			case "06":
				// length() counts characters. For example, 11 characters under code 06 show the
				// 12-digit message and return false, and 12 characters with an empty biller group
				// show the biller group message.
				if (txtconsNo.length() != 12)
				{
					lblMsg.setVisibility(View.VISIBLE);
					lblMsg.setText("Consumer Number Should be 12 digit");
				} 
				else if (txtbiller.length() == 0) 
				{
					lblMsg.setVisibility(View.VISIBLE);
					lblMsg.setText("Please Enter Biller Group");
				}
				else
				{
					lblMsg.setVisibility(View.INVISIBLE);
					checkfield=true;
				}
				break;
			case "15":
				if (txtconsNo.length() != 10) 
				{
					lblMsg.setVisibility(View.VISIBLE);
					lblMsg.setText("Customer ID Should be 10 digit");
				} 
				else 
				{
					lblMsg.setVisibility(View.INVISIBLE);
					checkfield=true;
				}
				break;
			case "14":
				if (txtconsNo.length() != 9) 
				{
					lblMsg.setVisibility(View.VISIBLE);
					lblMsg.setText("Service Number Should be 9 digit");
				} 
				else
				{
					lblMsg.setVisibility(View.INVISIBLE);
					checkfield=true;
				}
				break;
			case "13":
				// Only a minimum is checked here. The upper bound of 15 comes from the input
				// filter set by the spinner listener.
				if (txtconsNo.length() <9) 
				{
					lblMsg.setVisibility(View.VISIBLE);
					lblMsg.setText("Consumer Number Should be proper");
				} 
				else 
				{
					lblMsg.setVisibility(View.INVISIBLE);
					checkfield=true;
				}
				break;

		}

		return checkfield;
	}

	//Getting Order Number Asynctask
	class HttpAsyncTaskGetOrder extends AsyncTask<Void, Void, Void> 
	{
		String strResponse="";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog is a shared field that is replaced for each task. The previous task has
			// already dismissed its own dialog before starting this one.
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(sWait);
			pDialog.setCancelable(false);

			// A newly built dialog is not yet showing, so show() always runs here.
			if (!pDialog.isShowing())
			{
				pDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			InputStream in = null;
			try {
				// Only spaces are escaped. Every other character of the masked query is sent as it
				// is.
				URL url_connect = new URL(url.replace(" ", "%20"));
				URLConnection urlConn = url_connect.openConnection();
				// A non-HTTP connection throws here. The catch below turns that into the same
				// "0~error" response as any other failure.
				if (!(urlConn instanceof HttpURLConnection))
					throw new IOException("URL is not an Http URL");
				HttpURLConnection httpConn = (HttpURLConnection) urlConn;
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				httpConn.setConnectTimeout(ReqTimeout);
				httpConn.setReadTimeout(ReqTimeout);
				// A non-200 status produces a response with the same shape as a server error.
				// "0~<request error>" splits into two fields with sArr[0] not "1", so
				// onPostExecute shows sRequestError and enables the button again.
				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					in = httpConn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String line = null;
					StringBuilder str = new StringBuilder();
					// readLine drops line breaks, so a multi-line body is joined without newlines
					// before it is unmasked.
					while((line = reader.readLine()) != null){
						str.append(line);
					}
					in.close();
					strResponse = str.toString();
					CryptoProps objCryptoProps = new CryptoProps();
					objCryptoProps.RawDataEncrypted = strResponse;
					// If unmasking throws, the catch replaces the response with the request error.
					strResponse=CryptoUtil.DeMaskData(objCryptoProps);
					Log.e("strResponse", strResponse);
				}
				else
				{
					strResponse="0" + "~" + sRequestError;
				}

			} catch (Exception e) {
				e.printStackTrace();
				strResponse="0" + "~" + sRequestError;
			}
			finally
			{
				// Closes the stream if an exception left it open. A failure while closing also
				// turns the response into the error response.
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception ec)
					{
						ec.printStackTrace();
						strResponse="0" + "~" + sRequestError;
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pDialog.isShowing())
			{
				pDialog.dismiss();
			}
			// The dialog is dismissed first. If the fragment has since been detached, the UI is
			// not updated.
			if (getActivity() == null)
				return;
			Log.e("strRes ORDER NUMBER",strResponse);
			// A successful response looks like "1~<order no>". Any other first field is treated as
			// an error, with the message in the second field. With fewer than two fields nothing
			// on screen changes.
			String[] sArr = strResponse.split("~");
			//------------------------Implementing Response--------------------------------------------
			if(sArr.length>=2) // For Order no
			{
				if (sArr[0].equalsIgnoreCase("1")) // 1 for succcess
				{
					strOrderno = sArr[1];
					Log.e("ORDER No.", strOrderno);
					// The GasCheck payload has thirteen tilde-separated fields, adding the biller
					// group, pc, amount, order number and the device details read from MyAuth to
					// the credentials.
					String ToEncrypt = cid + "~" + sid + "~" + version + "~" + biller + "~" + ConNo + "~" + BillerGrp + "~"
							+  pc + "~" + strbillAmt + "~" + "test"+ "~" + strOrderno +"~"+ipAddress+"~"+deviceInfo+"~"+identifier;
					CryptoProps objCryptoProps2 = new CryptoProps();
					objCryptoProps2.setRawData(ToEncrypt);
					String Encrypted2 = CryptoUtil.MaskData(objCryptoProps2);
					Encrypted2 = Encrypted2+ExtSeparator+objCryptoProps2.Key;
					url = BaseUrl+"GasCheck.ashx?q=" + Encrypted2;
					ConnectivityManager conman = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
					if(Utility.hasConnection(conman))
					{
						// Third and last step of the chain.
						new HttpTranscAsyncTask().execute();
					}
					else
					{
						lblMsg.setText(sChkInternet);
						lblMsg.setVisibility(View.VISIBLE);
						btnproceed.setEnabled(true);
					}
				}
				else
				{
					sMsg = sArr[1];
					Log.e("Message", sMsg);
					lblMsg.setVisibility(View.VISIBLE);
					lblMsg.setText(sMsg);
					btnproceed.setEnabled(true);
				}
			}
		}

	}

	//Bill Check
	private class HttpTranscAsyncTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Bill check step. It expects resultCode~errCode~message~amount, optionally followed by a
		 * session value and a due date.
		 */
		String strResponse="";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(sWait);
			pDialog.setCancelable(false);

			if (!pDialog.isShowing())
			{
				pDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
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
				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					in = httpConn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							in));
					String line = null;
					StringBuilder str = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						str.append(line);
					}
					in.close();
					strResponse = str.toString();
					CryptoProps objCryptoProps = new CryptoProps();
					objCryptoProps.RawDataEncrypted = strResponse;
					strResponse=CryptoUtil.DeMaskData(objCryptoProps);
					Log.e("strResponse", strResponse);
				}
				else
				{
					strResponse="0" + "~" + sRequestError;
				}

			} catch (Exception e) {
				e.printStackTrace();
				strResponse="0" + "~" + sRequestError;
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception ec)
					{
						ec.printStackTrace();
						strResponse="0" + "~" + sRequestError;
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pDialog.isShowing())
			{
				pDialog.dismiss();
			}
			if (getActivity() == null)
				return;
			Log.e("strResponse", strResponse);
			String[] sArr = strResponse.split("~");
			//------------------------Implementing Response--------------------------------------------
			if(sArr.length>=4)
			{
				// Unlike the other two tasks, which treat "1" as success, success here needs both
				// the result code and the error code to be "0".
				strResultCode = sArr[0];
				strErrCode = sArr[1];
				strMsg = sArr[2];
				strAmt= sArr[3];
				if(strResultCode.equalsIgnoreCase("0")&&strErrCode.equalsIgnoreCase("0"))
				{
					// Missing optional fields default to "" and "NA". For example, "0~0~OK~450.00"
					// has four fields, so strsession becomes "" and strDueDate becomes "NA".
					strsession=sArr.length>4 ? sArr[4] : "";
					strDueDate=sArr.length>5 ? sArr[5] : "NA";
					// The summary uses the amount returned by the server (strAmt), not the fixed
					// strbillAmt that was sent.
					String sOrderSummary=sService+"~"+sOperator+"~"+ConNo+"~"+strAmt+"~"+opproduct+"~"+servCharge;
					Log.e("gas para",sOrderSummary);
					String gas_xtra=strOrderno+"~"+biller;
					Log.e("gas_xtra",gas_xtra);
					SharedPreferences pref =getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					// MyPref is wiped first, so a summary saved on the login path does not survive
					// next to this one.
					editor.clear();
					editor.apply();
					editor.putString("order", sOrderSummary);
					editor.putString("strOrderno",strOrderno);
					editor.putString("biller",biller);
					editor.putString("ftlsession",strsession);
					editor.putString("DueDate",strDueDate);
					editor.putString("billerGrp",BillerGrp);
					editor.apply();
					Intent intent = new Intent(getActivity(), OrderSummaryActivity.class);
					startActivity(intent);
				}
				else
				{
					lblMsg.setVisibility(View.VISIBLE);
					// Server messages containing this phrase are replaced with a generic prompt.
					// Any other message is shown as it arrives.
					if(strMsg.contains("Either no bill pending"))
					{
						String replaceMsg="Data entered seems incorrect. Please check and try again.";
						lblMsg.setText(replaceMsg);
					}
					else
						lblMsg.setText(strMsg);
					btnproceed.setEnabled(true);
				}
			}
			else // for fewer than 4 fields
			{
				lblMsg.setVisibility(View.VISIBLE);
				lblMsg.setText(sRequestError);
				btnproceed.setEnabled(true);
			}
		}

	}
	
	//Service check Asynctask
		private class HttpAsyncTask extends AsyncTask<Void, Void, Void> 
	 	{
			String strResponse="";
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = new ProgressDialog(getActivity());
				pDialog.setMessage(sWait);
				pDialog.setCancelable(false);
				if (!pDialog.isShowing())
				{
					pDialog.show();
				}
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
					if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						in = httpConn.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						String line = null;
						StringBuilder str = new StringBuilder();
						while((line = reader.readLine()) != null){
							str.append(line);
						}
						in.close();
						strResponse = str.toString();
						CryptoProps objCryptoProps = new CryptoProps();
						objCryptoProps.RawDataEncrypted = strResponse;
						strResponse=CryptoUtil.DeMaskData(objCryptoProps);
						Log.e("strResponse", strResponse);
					}
					else
					{
						strResponse="0" + "~" + sRequestError;
						Log.e("strResponse", strResponse);
					}
				} catch (Exception e) {
					e.printStackTrace();
					strResponse="0" + "~" + sRequestError;
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (Exception ec)
						{
							ec.printStackTrace();
							strResponse="0" + "~" + sRequestError;
						}
					}
				}
	
				return null;
			}
	
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
	
				if (pDialog.isShowing())
				{
					pDialog.dismiss();
				}
				if (getActivity() == null)
					return;
				Log.e("strResponse",strResponse);
				String[] sArr = strResponse.split("~");
				//------------------------Implementing Response--------------------------------------------
				if(sArr.length>=2)
				{
					// The second field is read before branching, because the error branches below
					// show it as the message.
					sMsg = sArr[1];
					if (sArr[0].equalsIgnoreCase("1")) // 1 for succcess
					{
						// The GetOrderNo payload ends with three empty fields. For consumer
						// 123456789012 and code 06 the tail is "~123456789012~0.00~06~~~".
						String ToEncrypt = cid + "~" + sid + "~" + version + "~" + serv + "~" + ConNo+ "~" + "0.00" + "~" + biller + "~" + "" + "~" + "" + "~" + "";
						CryptoProps objCryptoProps1 = new CryptoProps();
						objCryptoProps1.setRawData(ToEncrypt);
						String Encrypted1 = CryptoUtil.MaskData(objCryptoProps1);
						Encrypted1 = Encrypted1+ExtSeparator+objCryptoProps1.Key;
						url= BaseUrl+"GetOrderNo.ashx?q=" + Encrypted1;
						ConnectivityManager conman = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
						if(Utility.hasConnection(conman))
						{
							new HttpAsyncTaskGetOrder().execute();
						}
						else
						{
							lblMsg.setText(sChkInternet);
							lblMsg.setVisibility(View.VISIBLE);
							btnproceed.setEnabled(true);
						}
					}
					else// session or upgrade or others
						{
						 boolean sessionFlag=false;
						 boolean upgradeFlag=false;
						// The first field is compared with the session and upgrade codes from
						// resources. Either one opens CustomDialog instead of showing the text
						// inline, and the button is not enabled again on that path.
						if(sArr[0].equalsIgnoreCase(getResources().getString(R.string.Session_Code)))
						{
							sessionFlag = true;
						}
						else if(sArr[0].equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code)))
						{
							upgradeFlag = true;
						}
						if (sessionFlag || upgradeFlag)
						{
							CustomDialog cdd = new CustomDialog(sMsg, getActivity(), sessionFlag, upgradeFlag);
							cdd.show();
						}
						else {
							// Any other failure code shows the server's message and enables the
							// button so the user can retry.
							lblMsg.setVisibility(View.VISIBLE);
							lblMsg.setText(sMsg);
							btnproceed.setEnabled(true);
							}

						}
				}
			}
	
		}

}
