/*
 * A mobile bill-payment screen: the user picks an operator, enters or picks a mobile number and an
 * amount, and taps Proceed, which checks the input in a fixed order. A signed-out user has the
 * order saved in "MyPref" and is sent to LoginActivity. For a signed-in user, a tilde-joined
 * payload is masked with CryptoUtil and sent to CheckService.ashx by HttpAsyncTask. The unmasked
 * "code~message~charge" reply then opens OrderSummaryActivity or shows an error. The click handler
 * fills the shared fields (sService, sOperator, sMobileNo, sAmount, opproduct, url) that the task
 * later reads, so the task must only start from that handler.
 */
package com.welrilix.dashboard;

import android.Manifest;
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

public class Mobile_bill_pay extends Fragment {

	LinearLayout linearMobile;
	TextView lblMsg, txtMobileNo, txtAmount;
	RadioButton radTopUp, radSpecial;

	ProgressDialog pDialog;
	ImageButton btnContact;
	/**
	 * Request code that ties the contact picker started here to the PICK_CONTACT case in
	 * onActivityResult.
	 */
	private static final int PICK_CONTACT = 3;
	UserSessionManager session;

	String mobileno = "";
	String amount = "";
	String operator = "";
	String service = "";

	String sEmailIdReqd = "";
	String sPasswordReqd = "";
	String sInvalidEmailId = "";
	String sMobileNoReqd = "";
	String sInvalidMobileNo = "";
	String sAmountReqd = "";
	String sInvalidAmount = "";
	String sSelectOperator = "";
	String sMobile = "";
	String sBillPay = "";
	String sTopup = "";
	String sSpecial = "";
	String sWait = "";
	String sServiceUnavailable = "";
	String sErrorOccurred = "";
	String sChkInternet = "";
	String sRequestError = "";
	/**
	 * Parsed from the SplashTimeout string resource and used as both connect and read timeout,
	 * which HttpURLConnection takes in milliseconds.
	 */
	int ReqTimeout;
	Button btn;
	String ExtSeparator = "";
	String BaseUrl = "";
	String sService = "";
	String sOperator = "";
	String sMobileNo = "";
	String sAmount = "";
	String opproduct = "";

	//CheckService
	int serv = 3;
	/**
	 * cid and sid are read from "MyAuth" on each Proceed by a signed-in user and become the first
	 * two payload fields.
	 */
	String cid = "";
	String sid = "";
	String version = "";
	/**
	 * Built by the Proceed handler and read by HttpAsyncTask.doInBackground on a worker thread.
	 */
	String url = "";
	/**
	 * Holds the second tilde field of the last CheckService reply, shown inline or in a
	 * CustomDialog.
	 */
	String sMsg ="";
	/**
	 * Matched in onRequestPermissionsResult to continue into the contact picker once permission is
	 * granted.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		SharedPreferences sp = getActivity().getSharedPreferences("MyBackPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("fragment", "Mobile_Bill").apply();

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
		sServiceUnavailable = getResources().getString(
				R.string.ServiceUnavailable);
		sErrorOccurred = getResources().getString(R.string.ErrorOccurred);
		sChkInternet = getResources().getString(R.string.InternetConnectionLost);
		sRequestError = getResources().getString(R.string.request_error);
		// Integer.parseInt throws NumberFormatException if the SplashTimeout resource is not a
		// plain integer, which would stop the view from being created.
		ReqTimeout = Integer.parseInt(getResources().getString(
				R.string.SplashTimeout));

		View rootView = inflater.inflate(R.layout.fragment_mobile_bill_pay,
				container, false);
		setHasOptionsMenu(true);
		RadioGroup radGrpProdType = (RadioGroup) rootView
				.findViewById(R.id.radProdType);
		final Spinner spnOperator = (Spinner) rootView
				.findViewById(R.id.spnOperator);
		radTopUp = (RadioButton) rootView.findViewById(R.id.radTopUp);
		radSpecial = (RadioButton) rootView.findViewById(R.id.radSpecial);
		linearMobile = (LinearLayout) rootView.findViewById(R.id.linearmobile);
		txtMobileNo = (TextView) rootView.findViewById(R.id.txtMobileNo);
		txtAmount = (TextView) rootView.findViewById((R.id.txtAmount));
		lblMsg = (TextView) rootView.findViewById(R.id.lblMsg);
		// The message label and the number/amount area stay hidden until an error occurs or a real
		// operator is chosen.
		lblMsg.setVisibility(View.INVISIBLE);
		linearMobile.setVisibility(View.GONE);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.billpay_operator_arrays,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(R.layout.spinner_textview);
		spnOperator.setAdapter(adapter);

		// Extras come from the host activity's intent, not from fragment arguments, so they
		// persist for as long as that intent does.
		Bundle extras = getActivity().getIntent().getExtras();

		if (extras != null) {
			if (extras.getBoolean("Flag")) {

				service = extras.getString("service");
				mobileno = extras.getString("mobileno");
				amount = extras.getString("amount");
				operator = extras.getString("operator");

				// When "Flag" is true the extras must carry "service", since it is compared
				// without a null check; with Const_ID.backFlag set, the previous number, operator
				// and amount are restored.
				if (service.equalsIgnoreCase("bill pay")) {
					if (!Const_ID.backFlag) {
						txtMobileNo.setText("");
						txtAmount.setText("");
					} else {
						txtMobileNo.setText(mobileno);
						ArrayAdapter myAdap = (ArrayAdapter) spnOperator
								.getAdapter();
						// ArrayAdapter.getPosition returns -1 when the saved operator text is not
						// in billpay_operator_arrays.
						int spinnerPosition = myAdap.getPosition(operator);
						spnOperator.setSelection(spinnerPosition);
						// The 8-character cap on the amount is only installed on this restore
						// path, not on a fresh open.
						txtAmount
								.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
										8) });
						txtAmount.setText(amount);
					}
				}
			}

			// A showDialog value of 1 or 3 shows the passed message, and "msgcode" must be present
			// because it is compared to Upgrade_Code first and Session_Code second.
			if (extras.getInt("showDialog") == 1
					|| extras.getInt("showDialog") == 3) {
				String ChkServiceMessage = extras.getString("ChkServiceMessage");
				boolean upgradeFlag = false;
				boolean sessionFlag = false;

				if (extras
						.getString("msgcode")
						.equalsIgnoreCase(
								getResources().getString(R.string.Upgrade_Code)))
					upgradeFlag = true;
				else if (extras
						.getString("msgcode")
						.equalsIgnoreCase(
								getResources().getString(R.string.Session_Code)))
					sessionFlag = true;

				CustomDialog cdd = new CustomDialog(ChkServiceMessage, getActivity(),
						sessionFlag, upgradeFlag);
				cdd.show();
			}
		}

		// The product-type radio group is always hidden, and the Proceed handler always uses
		// sBillPay as the service.
		radGrpProdType.setVisibility(View.GONE);
		session = new UserSessionManager(getActivity());
		
		// Also fires for the spinner's initial selection, so the number/amount area opens at once
		// when a restored operator is preselected.
		spnOperator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				InputMethodManager inputManager = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				// Passing a null token when nothing has focus lets the hide request be made
				// without a focused view.
				inputManager.hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null : getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				if (spnOperator.getSelectedItem().toString()
						.contains("Select")) {
					linearMobile.setVisibility(View.GONE);
				} else {
					linearMobile.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		btnContact = (ImageButton) rootView.findViewById(R.id.btnContact);
		btnContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On API 23 and later the picker starts only if READ_PHONE_STATE is granted;
				// otherwise the permission is requested and onRequestPermissionsResult starts the
				// picker after a grant.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int hasReadPhoneStatePermission = getActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
					if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE},REQUEST_CODE_ASK_PERMISSIONS);
						return;
					}
					else{
						// Requesting the phone item type makes the picker return a URI for a
						// single phone row, which onActivityResult queries.
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

						// Fire the intent.
						startActivityForResult(intent, PICK_CONTACT);
					}
				}
				else{
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

					// Fire the intent.
					startActivityForResult(intent, PICK_CONTACT);
				}
			}
		});

		btn = (Button) rootView.findViewById(R.id.btnProceed);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The operator's display text is sent as is, both in the saved order and in the
				// encrypted payload.
				sOperator = spnOperator.getSelectedItem().toString();
				Log.e("BUTTON", sOperator);

				sService = sBillPay;

				// The placeholder is detected by the substring "Select", the same rule the spinner
				// listener uses to hide the entry area.
				if (sOperator.contains("Select")) {
					lblMsg.setText(sSelectOperator);
					lblMsg.setVisibility(View.VISIBLE);
				} else {
					boolean LoggedIn = session.isUserLoggedIn();
					sMobileNo = txtMobileNo.getText().toString().trim();
					sAmount = txtAmount.getText().toString().trim();
					opproduct = "Mobile";
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

					alert.setTitle("Error");
					alert.setPositiveButton("OK", null);

					// Only the first failing check shows its message. For example, "0123456789"
					// fails the prefix rule, while "9876543210" with amount "500" passes. Numbers
					// shorter than 10 characters are refused, but longer ones are not checked
					// here.
					if (sMobileNo.length() == 0) {
						lblMsg.setText(sMobileNoReqd);
						lblMsg.setVisibility(View.VISIBLE);
					} else if (sMobileNo.length() < 10) {
						lblMsg.setText(sInvalidMobileNo);
						lblMsg.setVisibility(View.VISIBLE);
					} else if (sMobileNo.startsWith("0")
							|| sMobileNo.startsWith("+")
							|| sMobileNo.startsWith("1")
							|| sMobileNo.startsWith("2")) {
						lblMsg.setText(sInvalidMobileNo);
						lblMsg.setVisibility(View.VISIBLE);
					} else if (sAmount.length() == 0) {
						lblMsg.setText(sAmountReqd);
						lblMsg.setVisibility(View.VISIBLE);
					} else if (sAmount.equalsIgnoreCase("0")) {
						lblMsg.setText(sInvalidAmount);
						lblMsg.setVisibility(View.VISIBLE);
					} else if (sAmount.startsWith("0")) {
						// Leading zeros are stripped without submitting, so the user presses
						// Proceed again: "0050" becomes "50", and "000" becomes empty and then
						// hits AmountReqd.
						txtAmount.setText(sAmount.replaceFirst("0+", ""));
					} else {
						lblMsg.setVisibility(View.INVISIBLE);

						// A signed-out user gets a five-field order
						// (service~operator~mobile~amount~product), with no service-charge field,
						// before LoginActivity opens with isFromNav "0".
						if (!LoggedIn) {
							Intent intent1 = new Intent(getActivity(),
									LoginActivity.class);
							intent1.putExtra("isFromNav", "0");
							String sOrderSummary = sService + "~" + sOperator
									+ "~" + sMobileNo + "~" + sAmount + "~"
									+ opproduct;
							
							Log.e("sOrderSummary in mobile", sOrderSummary);
							
							SharedPreferences pref = getActivity()
									.getApplicationContext().getSharedPreferences(
											"MyPref", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							// Clearing and applying first wipes every other "MyPref" key, so after
							// the second apply only "order" remains.
							editor.clear();
							editor.apply();
							editor.putString("order",
									sOrderSummary);
							editor.apply();
							startActivity(intent1);
						} else {

							SharedPreferences AuthPref = getActivity().getApplicationContext().getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
							cid = AuthPref.getString("cid", "");
							sid = AuthPref.getString("sid", "");

							try
							{
								// If the package lookup fails, version keeps its previous value,
								// which starts as "".
								PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
								version = pInfo.versionName;
							}
							catch (PackageManager.NameNotFoundException e)
							{
								e.printStackTrace();
							}
							
							// Fields are joined in a fixed order; for example, with serv 3 this
							// gives cid~sid~version~3~500~9876543210~operator~Mobile.
							String ToEncrypt = cid + "~" + sid + "~" + version
									+ "~" + serv + "~" + sAmount + "~"
									+ sMobileNo + "~" + sOperator + "~"
									+ opproduct;
							
							CryptoProps objCryptoProps = new CryptoProps();
							objCryptoProps.setRawData(ToEncrypt);

							// objCryptoProps.Key is read only after MaskData returns and is
							// appended after ExtSeparator, so the request carries both the masked
							// text and that key.
							String Encrypted = CryptoUtil
									.MaskData(objCryptoProps);
							Log.e("encrypted data", Encrypted);
							Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;
							// The query is not URL-encoded here; doInBackground only replaces
							// spaces with %20.
							url = BaseUrl + "CheckService.ashx?q=" + Encrypted;
							
							if (Utility.hasConnection(((ConnectivityManager) getActivity()
									.getSystemService(Context.CONNECTIVITY_SERVICE)))) {
								// Each press creates a new task because an AsyncTask instance can
								// be executed only once.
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

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.back, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
			case R.id.back_menu:
				// Clearing backFlag means the next open with "Flag" extras starts with empty
				// fields instead of restored ones; the Dashboard then replaces this fragment in
				// R.id.main.
				Const_ID.backFlag = false;
				Dashboard dash_frag = new Dashboard();
				FragmentManager frg_mgr = getFragmentManager();
				FragmentTransaction ft = frg_mgr.beginTransaction();
				ft.replace(R.id.main, dash_frag);
				ft.commit();
				break;
			default:
				flag = super.onOptionsItemSelected(item);
				break;
		}
		return flag;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS:
				// If permission is denied, only a toast is shown and the picker does not start.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission Granted
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

					// Fire the intent.
					startActivityForResult(intent, PICK_CONTACT);
				}
				else {
					// Permission Denied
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
					// The query uses a null projection, so every column is returned, and only the
					// first row's NUMBER column is used.
					Uri contactData = data.getData();
					Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);
					if (c != null && c.moveToNext()) {
						// Spaces and hyphens are removed first: "+91 98765-43210" becomes
						// "+919876543210", and the branch below cuts it to "9876543210".
						String phoneNum = (c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))).replaceAll(" ", "").replaceAll("-", "");
						c.close();
						if(phoneNum.startsWith("0") && !phoneNum.startsWith("022")) {
							// Only one leading zero is removed; "0098..." keeps a zero and then
							// fails unless the result is exactly 10 digits long. A "022" landline
							// is refused below.
							phoneNum  = phoneNum.replaceFirst("0", "");
						}
						else if (phoneNum.startsWith("+91")) {
							// Three characters are cut without checking what follows, and the
							// 10-character test below decides the outcome.
							phoneNum = phoneNum.substring(3);
						}
						else if(phoneNum.startsWith("022")) {
							txtMobileNo.getText().toString();
							lblMsg.setText(sInvalidMobileNo);
							lblMsg.setVisibility(View.VISIBLE);
							// This break leaves the switch, so the length check is skipped and the
							// number field keeps its old text.
							break;
						}

						// Exactly 10 characters are accepted; anything else shows the
						// invalid-number message and leaves the field unchanged.
						if(phoneNum.length() == 10) {
							lblMsg.setVisibility(View.INVISIBLE);
							txtMobileNo.setText(phoneNum);
						}
						else {
							txtMobileNo.getText().toString();
							lblMsg.setText(sInvalidMobileNo);
							lblMsg.setVisibility(View.VISIBLE);
						}
					}
					else if (c != null) {
						// An empty cursor is closed here, since the branch above closes only after
						// it reads a row.
						c.close();
					}
				}
				break;
		}
	}

	/**
	 * Shows a non-cancelable progress dialog, fetches and unmasks the reply off the UI thread into
	 * strResponse, and parses it back on the UI thread.
	 */
	private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Every failure path writes "0~" plus sRequestError here, so onPostExecute shows that text
		 * inline as an ordinary error.
		 */
		String strResponse = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();


			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(sWait);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			InputStream in = null;
			try {

				// Only spaces are escaped, so any other character in the masked text that is not
				// legal in a URL goes through unchanged.
				URL url_connect = new URL(url.replace(" ", "%20"));
				URLConnection urlConn = url_connect.openConnection();
				// A non-HTTP scheme raises IOException, which the catch below turns into the error
				// reply.
				if (!(urlConn instanceof HttpURLConnection)) {
					throw new IOException("URL is not an Http URL");
				}
				HttpURLConnection httpConn = (HttpURLConnection) urlConn;
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				httpConn.setConnectTimeout(ReqTimeout);
				httpConn.setReadTimeout(ReqTimeout);

				// Any status other than 200 produces the error reply without reading the body.
				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

					in = httpConn.getInputStream();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder str = new StringBuilder();
					String line = null;
					// readLine drops line breaks, so a multi-line body is joined into one string
					// before DeMaskData.
					while ((line = reader.readLine()) != null) {
						str.append(line);
					}

					in.close();
					strResponse = str.toString();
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
						strResponse = "0~" + sRequestError;
					}
				}
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the activity check, so it is closed even when the
			// fragment is already detached.
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			// A detached fragment has no activity for preferences, resources or navigation, so the
			// reply is dropped.
			if (getActivity() == null) {
				return;
			}
			
			Log.e("res check in mobile", strResponse);
			String[] sArr = strResponse.split("~");
			// A reply with fewer than two tilde fields shows nothing. For example, "1~OK~10" leads
			// to the summary with charge "10", and "1~OK" leads to it with charge "0".
			if (sArr.length >= 2) {
				sMsg = sArr[1];

				if (sArr[0].equalsIgnoreCase("1")) {
					String servCharge = "0";
					try {
						// A missing third field throws ArrayIndexOutOfBoundsException, which is
						// caught and leaves the charge at "0".
						servCharge = sArr[2];
					} catch (Exception ex) {
						// no service charge in the response
					}

					// Unlike the signed-out order, this summary has a sixth field, the service
					// charge.
					String sOrderSummary = sService + "~" + sOperator + "~"
							+ sMobileNo + "~" + sAmount + "~" + opproduct + "~"
							+ servCharge;

					SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.clear();
					editor.apply();

					editor.putString("order", sOrderSummary);
					//for orderSummaryActivity
					editor.apply();
					
					Intent intent = new Intent(getActivity(),
							OrderSummaryActivity.class);
					startActivity(intent);
				} else {
					boolean sessionFlag = false;
					boolean upgradeFlag = false;

					// Codes other than "1" are checked against Session_Code and then Upgrade_Code;
					// any other code, including the "0" error reply, shows sMsg in lblMsg.
					if (sArr[0].equalsIgnoreCase(getResources().getString(
							R.string.Session_Code))) {
						sessionFlag = true;

					} else if (sArr[0].equalsIgnoreCase(getResources()
							.getString(R.string.Upgrade_Code))) {
						upgradeFlag = true;

					}

					if (!sessionFlag && !upgradeFlag) {
						lblMsg.setVisibility(View.VISIBLE);
						lblMsg.setText(sMsg);
					} else {
						CustomDialog cdd = new CustomDialog(sMsg, getActivity(),
								sessionFlag, upgradeFlag);
						cdd.show();
					}

				}
			}
		}

	}

}
