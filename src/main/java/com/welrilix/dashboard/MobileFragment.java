/*
 * A mobile-recharge form: the user picks an operator in a spinner and enters a number and an
 * amount, and the Proceed click handler validates them in a fixed order. If no user is logged in,
 * the order is saved as a '~'-joined string in the "MyPref" preferences and the login screen
 * opens. Otherwise the click builds an eight-field payload, masks it with CryptoUtil and stores a
 * CheckService.ashx URL in the url field, which HttpAsyncTask then fetches. The demasked reply is
 * split on '~', and a leading "1" stores the order, service charge and promo fields and opens the
 * order summary. The picked-contact path only fills the mobile number field.
 */
package com.welrilix.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

import static android.Manifest.permission.READ_PHONE_STATE;

/**
 * The interface's own onItemSelected and onNothingSelected are empty; the spinner uses an
 * anonymous listener set in onCreateView instead.
 */
public class MobileFragment extends Fragment implements AdapterView.OnItemSelectedListener{

	/**
	 * These four fields are filled from the host intent's extras only when its "Flag" extra is
	 * true.
	 */
	String mobileno 	= 	"";
	String amount	=	"";
	String operator	=	"";
	String service	=	"";

	 TextView txtAmount,txtMobileNo,lblMsg;
	 Button btn;
	RadioButton radSpecial,radTopUp;
	LinearLayout linearMobile;
	int ReqTimeout;
	/**
	 * Message texts stay empty until onCreateView loads them from string resources, so they must
	 * not be read before that.
	 */
	String sEmailIdReqd="",sPasswordReqd = "",sInvalidEmailId = "",sMobileNoReqd = "",sInvalidMobileNo = "",sAmountReqd = "",sInvalidAmount = "",
			sSelectOperator = "",sMobile = "",sBillPay = "",sTopup = "",sSpecial = "",sWait = "",sServiceUnavailable = "",sErrorOccurred = "",sChkInternet = "",sRequestError = "";
	String ExtSeparator = "", BaseUrl = "";
	/**
	 * The Proceed handler writes these fields and HttpAsyncTask.onPostExecute reads them, so a
	 * second tap before the reply arrives changes what the reply is stored with.
	 */
	String sService = "",sOperator = "",sMobileNo = "",sAmount = "";
	String opproduct = "";
	int serv	=	0;
	/**
	 * url is built by the Proceed handler and read in doInBackground; cid, sid and version are
	 * kept from the last request.
	 */
	String cid = "", sid = "", version = "",url = "",sMsg = "";
	UserSessionManager session;
	/**
	 * Request codes that route results back to onActivityResult and onRequestPermissionsResult.
	 */
	private static final int PICK_CONTACT 	= 	3;
	ImageButton btnContact;
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute of the same task.
	 */
	ProgressDialog pDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Records "Mobile_Rechg" under the "fragment" key of the "MyBackPref" preferences each
		// time the view is created.
		SharedPreferences sp=getActivity().getSharedPreferences("MyBackPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed=sp.edit();
		ed.putString("fragment", "Mobile_Rechg").apply();

		sEmailIdReqd		=	getResources().getString(R.string.EmailIdReqd);
		sPasswordReqd 		=  	getResources().getString(R.string.PasswordReqd);		
		sInvalidEmailId 	= 	getResources().getString(R.string.InvalidEmailId);		
		sMobileNoReqd 	= 	getResources().getString(R.string.MobileNoReqd);		
		sInvalidMobileNo 	= 	getResources().getString(R.string.InvalidMobileNo);		
		sAmountReqd 	= 	getResources().getString(R.string.AmountReqd);
		sInvalidAmount 		=  	getResources().getString(R.string.InvalidAmount);
		sSelectOperator 	=	getResources().getString(R.string.SelectOperator);
		sMobile 			= 	getResources().getString(R.string.Mobile);
		sBillPay 			= 	getResources().getString(R.string.BillPay);
		sTopup 				= 	getResources().getString(R.string.Topup);
		sSpecial 			=	getResources().getString(R.string.Special);
		sWait 				= 	getResources().getString(R.string.Wait);		
		ExtSeparator		= 	getResources().getString(R.string.ExtSeparator);	
		BaseUrl				=   getResources().getString(R.string.BaseUrl);		
		sServiceUnavailable	=   getResources().getString(R.string.ServiceUnavailable);		
		sErrorOccurred		=   getResources().getString(R.string.ErrorOccurred);		
		sChkInternet		=   getResources().getString(R.string.InternetConnectionLost);		
		sRequestError		=   getResources().getString(R.string.request_error);		
		// A string resource parsed as an int and used as both connect and read timeout in
		// milliseconds; a non-numeric value throws NumberFormatException here.
		ReqTimeout			=   Integer.parseInt(getResources().getString(R.string.SplashTimeout));

		final View rootView = inflater.inflate(R.layout.fragment_mobile, container, false);

		setHasOptionsMenu(true);
		final RadioGroup radGrpProdType	=	(RadioGroup)	rootView.findViewById(R.id.radProdType);
		final Spinner spnOperator = (Spinner)	rootView.findViewById(R.id.spnOperator);
		radTopUp 		= (RadioButton) 	rootView.findViewById(R.id.radTopUp);
		radSpecial 		= (RadioButton) 	rootView.findViewById(R.id.radSpecial);
		linearMobile	=	(LinearLayout)	rootView.findViewById(R.id.linearmobile);
		txtMobileNo		=	(TextView)	rootView.findViewById(R.id.txtMobileNo);
		txtAmount		=	(TextView)	rootView.findViewById(R.id.txtAmount);
		lblMsg			=	(TextView)	rootView.findViewById(R.id.lblMsg);
		lblMsg.setVisibility(View.INVISIBLE);
		// The number and amount area stays hidden until an operator other than the placeholder is
		// chosen.
		linearMobile.setVisibility(View.GONE);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.mobile_operator_arrays, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.spinner_textview);
		spnOperator.setAdapter(adapter);

		// Extras come from the host activity's intent, not from fragment arguments.
		Bundle extras = getActivity().getIntent().getExtras(); 
		if(extras != null)
		{
			if(extras.getBoolean("Flag"))
			{

				service	=	extras.getString("service");
				mobileno	=	extras.getString("mobileno");
				amount	=	extras.getString("amount");
				operator=	extras.getString("operator");

				if(service.equalsIgnoreCase("mobile")){
					// With backFlag false the fields are cleared; with it true the saved number,
					// operator and amount are restored.
					if(!Const_ID.backFlag){
						txtMobileNo.setText("");
						txtAmount.setText("");
					}
					else{
						txtMobileNo.setText(mobileno);
						ArrayAdapter myAdap = (ArrayAdapter) spnOperator.getAdapter();
						int spinnerPosition = myAdap.getPosition(operator);
						spnOperator.setSelection(spinnerPosition);

						// The amount is reduced to its integer part: "150.00" loses ".00" in the
						// first step, and "150." loses its trailing dot in the second, both giving
						// "150".
						amount = amount.replaceAll("\\.\\d+", "");
						amount = amount.replaceAll("\\.", "");
						InputFilter[] FilterArray = new InputFilter[1];
						// A length filter caps the restored amount field at 5 characters.
						FilterArray[0] = new InputFilter.LengthFilter(5);
						txtAmount.setFilters(FilterArray);
						txtAmount.setText(amount);
					}
				}
				Log.e("value xyz",""+Const_ID.backFlag);
			}
			// Values 1 and 3 show a CustomDialog; the "msgcode" extra must be present, because it
			// is compared without a null check.
			if( extras.getInt("showDialog") == 1 ||  extras.getInt("showDialog") == 3) {
				String ChkServiceMessage = extras.getString("ChkServiceMessage");
				boolean upgradeFlag = false,sessionFlag = false;
				if (extras.getString("msgcode").equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code)))
					upgradeFlag = true;
				else if (extras.getString("msgcode").equalsIgnoreCase(getResources().getString(R.string.Session_Code)))
					sessionFlag = true;
				CustomDialog cdd = new CustomDialog(ChkServiceMessage, getActivity(), sessionFlag, upgradeFlag);
				cdd.show();
			}
		}
		// Hidden at start; the spinner listener shows it for a few operators.
		radGrpProdType.setVisibility(View.GONE);
		session = new UserSessionManager(getActivity());
		spnOperator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// When no view has focus, a null token is passed.
				inputManager.hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				String st = spnOperator.getSelectedItem().toString();
				// Any entry containing "Select" is treated as the placeholder and hides the input
				// area.
				if (st.contains("Select")) {
					linearMobile.setVisibility(View.GONE);
				} else {
					linearMobile.setVisibility(View.VISIBLE);
					// These five operators offer a top-up/special choice, with top-up preselected;
					// for all others the choice is hidden.
					if (st.equalsIgnoreCase("bsnl") || st.equalsIgnoreCase("mtnl") || st.equalsIgnoreCase("tata docomo") || st.equalsIgnoreCase("videocon") || st.equalsIgnoreCase("uninor")) {

						radGrpProdType.setVisibility(View.VISIBLE);
						radTopUp.setChecked(true);
					} else {
						radGrpProdType.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});


		btnContact = (ImageButton) rootView.findViewById(R.id.btnContact);
		btnContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// On API 23 and up the permission is requested first, and the picker is opened
				// later from onRequestPermissionsResult once it is granted.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int hasReadPhoneStatePermission = getActivity().checkSelfPermission(READ_PHONE_STATE);
					if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{READ_PHONE_STATE}, REQUEST_CODE_ASK_PERMISSIONS);
					} else {
						// Asks for a phone-number item; the chosen row's URI comes back to
						// onActivityResult under PICK_CONTACT.
						Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
						startActivityForResult(intent,PICK_CONTACT);
					}
				} else {
					Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
					startActivityForResult(intent,PICK_CONTACT);
				}
			}
		});
		btn = (Button) rootView.findViewById(R.id.btnProceed);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				sOperator = spnOperator.getSelectedItem().toString();
				Log.e("BUTTON",sOperator);
				// The operator is checked before any other field.
				if(sOperator.contains("Select"))
				{
					lblMsg.setText(sSelectOperator);
					lblMsg.setVisibility(View.VISIBLE);		
				}				
				else
				{
					serv	=	1;
					sService = sMobile;
					boolean LoggedIn = session.isUserLoggedIn();
					sMobileNo = txtMobileNo.getText().toString().trim();
					sAmount = txtAmount.getText().toString().trim();	
					// Top-up is the default even when the radio group is hidden, and a checked
					// radio button overrides it.
					opproduct	=	sTopup;
					if(radTopUp.isChecked())
						opproduct	=	sTopup;
					else if(radSpecial.isChecked())
						opproduct	=	sSpecial;

					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle("Error");
					alert.setPositiveButton("OK",null);
					// Only the first failing check is shown: empty number, under 10 characters,
					// starting with 0, +, 1 or 2, then empty amount, then exactly "0", then
					// leading zeros.
					if(sMobileNo.length() == 0)
					{
						lblMsg.setText(sMobileNoReqd);
						lblMsg.setVisibility(View.VISIBLE);
					}
					else if(sMobileNo.length()<10)
					{
						lblMsg.setText(sInvalidMobileNo);
						lblMsg.setVisibility(View.VISIBLE);
					}
					else if(sMobileNo.startsWith("0")||sMobileNo.startsWith("+")||sMobileNo.startsWith("1")||sMobileNo.startsWith("2"))
					{
						lblMsg.setText(sInvalidMobileNo);
						lblMsg.setVisibility(View.VISIBLE);
					}
					
					else if(sAmount.length() == 0)
					{
						lblMsg.setText(sAmountReqd);
						lblMsg.setVisibility(View.VISIBLE);
					}
					else if(sAmount.equalsIgnoreCase("0"))
					{
						lblMsg.setText(sInvalidAmount);
						lblMsg.setVisibility(View.VISIBLE);
					}
					else if(sAmount.startsWith("0"))
						txtAmount.setText(sAmount.replaceFirst("0+", ""));
					
					else
					{
						lblMsg.setVisibility(View.INVISIBLE);
						
						
						// Without a login, the order is saved as
						// service~operator~number~amount~product so that it is available once
						// login finishes.
						if(!LoggedIn) {
							Intent i = new Intent(getActivity(),
									LoginActivity.class);
							
							i.putExtra("isFromNav", "0");
							String sOrderSummary = sService + "~" + sOperator + "~" + sMobileNo + "~" + sAmount
									+ "~" + opproduct;
							Log.e("sOrderSummary in mobile",sOrderSummary);
							SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
                            // Clearing and applying first wipes every other key in MyPref,
                            // including promo keys from earlier orders, before the order is
                            // written.
                            editor.clear();
                            editor.apply();
							editor.putString("order", sOrderSummary);
							editor.apply();
							
							startActivity(i);
						}							
						else
						{
							SharedPreferences AuthPref = getActivity().getApplicationContext().getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
							// Both values default to "" when MyAuth holds no login data.
							cid = AuthPref.getString("cid","");
							sid = AuthPref.getString("sid", "");
							try {
								// If the package lookup fails, version keeps its previous value,
								// which starts as "".
								PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
								version = pInfo.versionName;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							// Field order: cid, sid, version, serv, amount, number, operator,
							// product.
							String ToEncrypt = cid + "~" + sid + "~" + version + "~"
									+ serv	+ "~" + sAmount + "~"
									+ sMobileNo + "~" + sOperator + "~" + opproduct;
							CryptoProps objCryptoProps = new CryptoProps();
							objCryptoProps.setRawData(ToEncrypt);
							String	Encrypted = CryptoUtil.MaskData(objCryptoProps);
							Log.e("encrypted data", Encrypted);
							// The Key that CryptoProps holds after MaskData is appended after
							// ExtSeparator, so the request carries both parts.
							Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;

							// No other escaping is applied here; doInBackground only replaces
							// spaces.
							url = BaseUrl+"CheckService.ashx?q="+Encrypted;
							ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService (Context.CONNECTIVITY_SERVICE);
							// When offline, the message is shown and no task starts.
							if(Utility.hasConnection(conMgr))
								new HttpAsyncTask().execute();
							else
							{									
								lblMsg.setText(sChkInternet);
								lblMsg.setVisibility(View.VISIBLE);
							}							
						}						
					}
				}
			}
		});
		return rootView;
	}

	/**
	 * Runs one CheckService request per execute: it shows a non-cancelable wait dialog, fetches
	 * and demasks the reply in the background, then routes it on the UI thread.
	 */
	private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set in doInBackground and parsed in onPostExecute; every failure path stores "0~" plus
		 * the request-error text, so the parser sees code 0.
		 */
		String strResponse = "";
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(sWait);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			InputStream in = null;
			try 
			{
				// Spaces are the only characters encoded before the URL is opened.
				URL url_connect = new URL(url.replace(" ", "%20"));
				URLConnection urlConn = url_connect.openConnection();
				// A non-HTTP scheme throws here and ends up as the same error string through the
				// catch below.
				if (!(urlConn instanceof HttpURLConnection)) 
				{
					throw new IOException ("URL is not an Http URL");
				}
				HttpURLConnection httpConn = (HttpURLConnection)urlConn;
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				httpConn.setConnectTimeout(ReqTimeout);
				httpConn.setReadTimeout(ReqTimeout);

				// Any status other than 200 skips reading and yields the error string.
				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) 
				{							
					in = httpConn.getInputStream();												    
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder responseBuilder = new StringBuilder();
					String line;

					while ((line = reader.readLine()) != null)
					{
						// Lines are joined with no separator, so any line breaks in the body are
						// dropped before demasking.
						responseBuilder.append(line);
					}

					in.close();
					strResponse = responseBuilder.toString();
					CryptoProps objCryptoProps=new CryptoProps();
					objCryptoProps.RawDataEncrypted = strResponse;
					// DeMaskData turns the body into the '~'-separated reply that onPostExecute
					// splits.
					strResponse = CryptoUtil.DeMaskData(objCryptoProps);
				}
				else
					strResponse = "0~" + sRequestError;
			} 
			catch (Exception d)
			{
				d.printStackTrace();
				// Any exception, including one thrown by DeMaskData, gives the same error string.
				strResponse = "0~" + sRequestError;
			}
			finally{
				if(in != null){
					try{
						in.close();}
					catch(Exception e){
						e.printStackTrace();
						// A failure while closing the stream also replaces strResponse, even after
						// a good reply.
						strResponse = "0~" + sRequestError;
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The dialog is dismissed before the detach check, so it is closed even when the
			// result is then ignored.
			if (pDialog.isShowing())
				pDialog.dismiss();
			if (getActivity() == null)
				return;
			Log.e("res check in mobile",strResponse);
			// Expected form: code~message~charge~promoCode~promoAmt~promoMsg. With fewer than two
			// fields nothing happens and the screen stays as it is.
			String sArr [] = strResponse.split("~");
			if(sArr.length >=2) {
				sMsg = sArr[1];

				if (sArr[0].equalsIgnoreCase("1")) {
					String servCharge = "0";
					try {
						// "1~OK" has no third field, so the index exception is caught and the
						// charge stays "0"; "1~OK~5" gives a charge of "5".
						servCharge = sArr[2];
					} catch (Exception ex) {
						// no service charge in the response; keep "0"
					}
					String promo_code = null, promo_amt = null, promo_msg = null;
					// Promo data needs at least six fields, and fields 3 to 5 are copied whether
					// or not they are "0".
					if (sArr.length > 5) {
						if (!sArr[3].equalsIgnoreCase("0") && !sArr[4].equalsIgnoreCase("0")) {
							promo_code = sArr[3];
							promo_amt = sArr[4];
							promo_msg = sArr[5];
							Log.e("Promocode ", promo_code);
							Log.e("PromoAmt ", promo_amt);
							Log.e("PromomSG ", promo_msg);
						} else {
							promo_code = sArr[3];
							promo_amt = sArr[4];
							promo_msg = sArr[5];
							Log.e("Promocode ", promo_code);
							Log.e("PromoAmt ", promo_amt);
							Log.e("PromomSG ", promo_msg);
						}
					}


					// The same five fields as the logged-out order, plus the service charge as a
					// sixth field.
					String sOrderSummary = sService + "~" + sOperator + "~" + sMobileNo + "~" + sAmount
							+ "~" + opproduct + "~" + servCharge;

					SharedPreferences pref = getActivity().getApplicationContext()
							.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
                    // Clearing MyPref first means promo keys from an earlier order are gone when
                    // this reply carries none.
                    editor.clear();
                    editor.apply();
					editor.putString("order", sOrderSummary);

					if (sArr.length > 5) {
						editor.putString("promoCode", promo_code);
						editor.putString("promoAmt", promo_amt);
						editor.putString("promoMsg", promo_msg);
					}

					editor.apply();

					Intent intent2 = new Intent(getActivity(),
							OrderSummaryActivity.class);

					startActivity(intent2);
				} else {
					boolean sessionFlag = false, upgradeFlag = false;
					// A code other than "1" is matched against the session code, then the upgrade
					// code; any other code shows its message inline in lblMsg.
					if (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Session_Code)))
						sessionFlag = true;
					else if (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code)))
						upgradeFlag = true;
					if (sessionFlag || upgradeFlag) {
						CustomDialog cdd = new CustomDialog(sMsg, getActivity(), sessionFlag, upgradeFlag);
						cdd.show();
					} else {
						lblMsg.setVisibility(View.VISIBLE);
						lblMsg.setText(sMsg);
					}
				}
			}
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

		menuInflater.inflate(R.menu.back, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		switch(item.getItemId()){
			case R.id.back_menu:
				// Resetting backFlag makes a later view with "Flag" extras clear the fields
				// instead of restoring them.
				Const_ID.backFlag = false;
				Dashboard dash_frag = new Dashboard();
				FragmentManager frg_mgr = getFragmentManager();
				FragmentTransaction ft = frg_mgr.beginTransaction();
				// Swaps this fragment out of the R.id.main container for a new Dashboard, without
				// adding to the back stack.
				ft.replace(R.id.main, dash_frag);
				ft.commit();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
							   long arg3) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS:
				// Reads only the first result; the picker opens just as the button does when the
				// permission is already granted.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
					startActivityForResult(intent,PICK_CONTACT);
				} else {
					Toast.makeText(getActivity(), "Contact permission denied", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
			case (PICK_CONTACT):
				if (resultCode == Activity.RESULT_OK) {

					// The URI returned by the picker points at the chosen phone row.
					Uri contactData = data.getData();
					Cursor c =  getActivity().getContentResolver().query(contactData, null, null, null, null);
					// Only the first row is read, and the cursor is closed on both the row and
					// no-row paths.
					if (c != null && c.moveToNext()) {
						String phoneNum = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						c.close();

						// Spaces and dashes are removed before the prefix checks.
						phoneNum = phoneNum.replaceAll(" ", "");
						phoneNum = phoneNum.replaceAll("-", "");

						// "01234567890" loses its first 0 and "+911234567890" loses "+91", each
						// leaving ten digits; numbers starting "022" are rejected.
						if (phoneNum.startsWith("0") && !phoneNum.startsWith("022")) {
							phoneNum = phoneNum.replaceFirst("0", "");
						} else if (phoneNum.startsWith("+91")) {
							phoneNum = phoneNum.substring(3);
						} else if (phoneNum.startsWith("022")) {
							lblMsg.setText(sInvalidMobileNo);
							lblMsg.setVisibility(View.VISIBLE);
							return;
						}

						// After trimming the prefix, exactly 10 characters are accepted; anything
						// else shows the invalid-number message and leaves the field unchanged.
						if (phoneNum.length() != 10) {
							lblMsg.setText(sInvalidMobileNo);
							lblMsg.setVisibility(View.VISIBLE);
							return;
						}
						lblMsg.setVisibility(View.INVISIBLE);
						txtMobileNo.setText(phoneNum);
					} else if (c != null) {
						c.close();
					}
				}
				break;
		}
	}

}
