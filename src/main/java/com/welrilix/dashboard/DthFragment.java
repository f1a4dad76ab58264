/*
 * Takes a DTH recharge (operator, consumer number and amount), checks the input, and then either
 * hands the order to login or asks the server whether it can be served. When it opens, extras on
 * the host activity's intent can refill the fields and show a server message dialog. The click
 * handler joins the order with "~", masks it with CryptoUtil and starts HttpAsyncTask.
 * onPostExecute parses the reply; on code "1" it stores the order in MyPref and opens
 * OrderSummaryActivity. The values captured at click time (sService, sOperator, sMobileNo,
 * sAmount, opproduct) are read again after the request, so they must stay unchanged until the task
 * ends.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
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

public class DthFragment extends Fragment {

	/**
	 * Order values that came back in the intent extras, used to refill the form.
	 */
	String mobileno 	= 	"";
	String amount	=	"";
	String operator	=	"";
	String service	=	"";

	TextView txtAmount,txtMobileNo,lblMsg;
	Button btn;
	/**
	 * Used as both the connect and the read timeout of the request, in milliseconds.
	 */
	int ReqTimeout;
	String sConsumerNoReqd = "",sAmountReqd = "",sInvalidAmount = "",sSelectOperator = "",sDth = "",sWait = "",sChkInternet = "",sRequestError = "";
	String ExtSeparator = "", BaseUrl = "";
	String sService = "",sOperator = "",sMobileNo = "",sAmount = "";
	String opproduct = "";
	/**
	 * Service code sent to the server; the click handler sets it to 2.
	 */
	int serv	=	0;
	/**
	 * url is built by the click handler and read by doInBackground. sMsg holds the message part of
	 * the last reply.
	 */
	String cid = "", sid = "", version = "",url = "",sMsg = "";
	UserSessionManager session;
	ProgressDialog pDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Recording "Dth" under "fragment" makes MainActivity.onBackPressed return to the
		// dashboard instead of leaving.
		SharedPreferences sp=getActivity().getSharedPreferences("MyBackPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed=sp.edit();
		ed.putString("fragment", "Dth").apply();

		sConsumerNoReqd 	= 	getResources().getString(R.string.ConsumerNoReqd);
		sAmountReqd 	= 	getResources().getString(R.string.AmountReqd);
		sInvalidAmount 		=  	getResources().getString(R.string.InvalidAmount);
		sSelectOperator 	=	getResources().getString(R.string.SelectOperator);
		sDth 				= 	getResources().getString(R.string.Dth);
		sWait 				= 	getResources().getString(R.string.Wait);
		ExtSeparator		= 	getResources().getString(R.string.ExtSeparator);
		BaseUrl				=   getResources().getString(R.string.BaseUrl);
		sChkInternet		=   getResources().getString(R.string.InternetConnectionLost);
		sRequestError		=   getResources().getString(R.string.request_error);
		// Takes its value from the SplashTimeout string, so that resource must hold a plain
		// integer.
		ReqTimeout			=   Integer.parseInt(getResources().getString(R.string.SplashTimeout));

		final View rootView = inflater.inflate(R.layout.fragment_dth, container, false);

		final Spinner spnOperator = (Spinner)	rootView.findViewById(R.id.spnOperator);
		txtMobileNo		=	(TextView)	rootView.findViewById(R.id.txtMobileNo);
		txtAmount		=	(TextView)	rootView.findViewById(R.id.txtAmount);
		lblMsg			=	(TextView)	rootView.findViewById(R.id.lblMsg);
		// INVISIBLE keeps the label's space, so showing a message later does not shift the form.
		lblMsg.setVisibility(View.INVISIBLE);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.dth_operator_arrays, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.spinner_textview);
		spnOperator.setAdapter(adapter);

		// The extras come from the activity's intent, not from fragment arguments, so every
		// DthFragment created in the same activity sees the same values.
		Bundle extras = getActivity().getIntent().getExtras();
		if(extras != null)
		{
			if(extras.getBoolean("Flag"))
			{

				service	=	extras.getString("service");
				mobileno	=	extras.getString("mobileno");
				amount	=	extras.getString("amount");
				operator=	extras.getString("operator");

				if(service.equalsIgnoreCase("dth")){
					// Const_ID.backFlag decides between an empty form and the restored order. The
					// back menu below sets it to false.
					if(!Const_ID.backFlag){
						txtMobileNo.setText("");
						txtAmount.setText("");
					}
					else{
						txtMobileNo.setText(mobileno);
						ArrayAdapter myAdap = (ArrayAdapter) spnOperator.getAdapter();
						// Finds the stored operator text in the spinner's list so that the same
						// entry is selected again.
						int spinnerPosition = myAdap.getPosition(operator);
						spnOperator.setSelection(spinnerPosition);

						// Drops the decimal part so the amount fits the field. "250.00" loses
						// ".00" here, and the next line removes any dot that is left, so "250."
						// also becomes "250".
						amount = amount.replaceAll("\\.\\d+", "");
						amount = amount.replaceAll("\\.", "");
						InputFilter[] FilterArray = new InputFilter[1];
						// The five-character cap on the amount is set only on this restore path.
						FilterArray[0] = new InputFilter.LengthFilter(5);
						txtAmount.setFilters(FilterArray);
						txtAmount.setText(amount);
					}
				}
			}
			// Code 2 asks for a dialog. msgcode must be present; it chooses between the upgrade
			// variant and the session variant of CustomDialog.
			if( extras.getInt("showDialog") == 2) {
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
		session = new UserSessionManager(getActivity());

		btn = (Button) rootView.findViewById(R.id.btnProceed);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The spinner's placeholder entry contains "Select", so any text with that word
				// counts as no choice made.
				sOperator = spnOperator.getSelectedItem().toString();
				if(sOperator.contains("Select"))
				{
					lblMsg.setText(sSelectOperator);
					lblMsg.setVisibility(View.VISIBLE);
				}
				else
				{
					serv	=	2;
					sService = sDth;
					boolean LoggedIn = session.isUserLoggedIn();
					// The trimmed values are the ones that get validated, stored and sent.
					sMobileNo = txtMobileNo.getText().toString().trim();
					sAmount = txtAmount.getText().toString().trim();
					opproduct	=	sDth;

					if(sMobileNo.length() == 0)
					{
						lblMsg.setText(sConsumerNoReqd);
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

						// Without login, the order is saved with five fields and no service
						// charge, and login opens with isFromNav "0".
						if(!LoggedIn) {
							Intent i = new Intent(getActivity(),
									LoginActivity.class);

							i.putExtra("isFromNav", "0");
							String sOrderSummary = sService + "~" + sOperator + "~" + sMobileNo + "~" + sAmount
									+ "~" + opproduct;
							Log.e("sOrderSummary in dth",sOrderSummary);
							SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							// The first apply commits the clear, which removes every earlier
							// MyPref key, including old promo fields. The second apply writes the
							// new order.
							editor.clear();
							editor.apply();
							editor.putString("order", sOrderSummary);
							editor.apply();

							startActivity(i);
						}
						else
						{
							// cid and sid are read from MyAuth and default to "" if they are
							// absent.
							SharedPreferences AuthPref = getActivity().getApplicationContext().getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
							cid = AuthPref.getString("cid","");
							sid = AuthPref.getString("sid", "");
							try {
								// If the lookup fails, version keeps its previous value, which is
								// "" on the first press.
								PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
								version = pInfo.versionName;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							// Field order of the request:
							// cid~sid~version~serv~amount~number~operator~opproduct.
							String ToEncrypt = cid + "~" + sid + "~" + version + "~"
									+ serv	+ "~" + sAmount + "~"
									+ sMobileNo + "~" + sOperator + "~" + opproduct;
							CryptoProps objCryptoProps = new CryptoProps();
							objCryptoProps.setRawData(ToEncrypt);
							String	Encrypted = CryptoUtil.MaskData(objCryptoProps);
							// The key is appended after ExtSeparator, so the masked data and its
							// key travel together in the single q parameter.
							Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;

							url = BaseUrl+"CheckService.ashx?q="+Encrypted;
							ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService (Context.CONNECTIVITY_SERVICE);
							// The request starts only when Utility.hasConnection reports a
							// connection; otherwise the lost-connection text is shown.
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

	private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Ends as either the decoded reply or "0~" followed by the request_error text;
		 * onPostExecute parses it as code~message.
		 */
		String strResponse = "";
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(sWait);
			// Not cancelable, so the form stays blocked until onPostExecute dismisses the dialog.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			InputStream in = null;
			try
			{
				// Spaces are the only characters escaped before the URL is parsed.
				URL url_connect = new URL(url.replace(" ", "%20"));
				URLConnection urlConn = url_connect.openConnection();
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

				// Any status other than 200 produces the same local error string as an exception
				// does.
				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					in = httpConn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder responseBuilder = new StringBuilder();
					String line;

					// readLine drops line breaks, so a multi-line body reaches DeMaskData as one
					// joined string.
					while ((line = reader.readLine()) != null)
					{
						responseBuilder.append(line);
					}

					in.close();
					strResponse = responseBuilder.toString();
					CryptoProps objCryptoProps=new CryptoProps();
					objCryptoProps.RawDataEncrypted = strResponse;
					strResponse = CryptoUtil.DeMaskData(objCryptoProps);
				}
				else
					strResponse = "0~" + sRequestError;
			}
			catch (Exception d)
			{
				d.printStackTrace();
				// Every exception lands here, including one thrown by DeMaskData.
				strResponse = "0~" + sRequestError;
			}
			finally{
				// Closes the stream when an exception was thrown after it was opened.
				if(in != null){
					try{
						in.close();}
					catch(Exception e){
						e.printStackTrace();
						// A failed close replaces even a decoded successful reply with the error
						// string.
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
			// The fragment may have been detached while the request ran. The dialog is dismissed
			// first, then the method stops before anything that needs the activity.
			if (getActivity() == null)
				return;
			Log.e("res check in dth",strResponse);
			// split without a limit drops trailing empty fields. "1~OK~" gives two parts, so
			// servCharge stays "0"; a reply with fewer than two parts shows nothing at all.
			String sArr [] = strResponse.split("~");
			if(sArr.length >=2) {
				sMsg = sArr[1];

				if (sArr[0].equalsIgnoreCase("1")) {
					String servCharge = "0";
					try {
						// "1~OK~10" gives a service charge of "10".
						servCharge = sArr[2];
					} catch (Exception ex) {
						// no service charge in the response; keep "0"
					}

					// The same five fields as the pre-login order, plus the service charge as a
					// sixth field.
					String sOrderSummary = sService + "~" + sOperator + "~" + sMobileNo + "~" + sAmount
							+ "~" + opproduct + "~" + servCharge;

					SharedPreferences pref = getActivity().getApplicationContext()
							.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.clear();
					editor.apply();
					editor.putString("order", sOrderSummary);

					// Promo data is stored only when there are at least six parts.
					// "1~OK~10~P1~20~Saved" stores P1, 20 and Saved.
					if (sArr.length > 5) {
						editor.putString("promoCode", sArr[3]);
						editor.putString("promoAmt", sArr[4]);
						editor.putString("promoMsg", sArr[5]);
					}

					editor.apply();

					Intent intent2 = new Intent(getActivity(),
							OrderSummaryActivity.class);

					startActivity(intent2);
				} else {
					// The session and upgrade codes open a CustomDialog. Any other code, including
					// the local "0", shows its message in the label.
					boolean sessionFlag = false, upgradeFlag = false;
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
				// Clearing backFlag makes the next DthFragment built from the same extras start
				// with empty fields.
				Const_ID.backFlag = false;
				Dashboard dash_frag = new Dashboard();
				FragmentManager frg_mgr = getFragmentManager();
				FragmentTransaction ft = frg_mgr.beginTransaction();
				// The screen is replaced in R.id.main without adding a back-stack entry.
				ft.replace(R.id.main, dash_frag);
				ft.commit();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

}
