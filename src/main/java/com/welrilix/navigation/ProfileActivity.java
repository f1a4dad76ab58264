/*
 * Loads and edits the signed-in customer's profile through two server endpoints reached by HTTP
 * GET. onCreate reads the session ids from the "MyAuth" preferences and the app version, masks
 * them with CryptoUtil into a query string, and starts HttpAsyncTask to fetch the profile while
 * the fields stay disabled. The Edit menu item toggles to Save and enables the fields. Save checks
 * the mobile number, masks the whole tilde-joined record and sends it to the update endpoint. The
 * fields url, Encrypted, isUpdate, sResponse and mnuitem carry state from the listeners to the
 * task, so url must be set before each execute and isUpdate tells onPostExecute which kind of
 * reply it is parsing.
 */
package com.welrilix.navigation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.KeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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

public class ProfileActivity extends AppCompatActivity {
	
	
	Context prflContext = this;
	/**
	 * Full request address; every caller builds it before starting HttpAsyncTask, and
	 * doInBackground reads it.
	 */
	String url= "";	
	String sMsg="";
	/**
	 * Written on the background thread and read in onPostExecute; it holds either the unmasked
	 * reply or "0~" plus sRequestError, so a failure still parses as status "0" with a message.
	 */
	String sResponse = "";
	
	TextView lblMsg;
	Spinner spnState;
	EditText txtEmail;
	TextView txtFirstName;
	TextView txtLastName;
	TextView txtMobile;
	TextView txtCity;
	
	/**
	 * Maps each state display name, as shown in the spinner, to its state id, built from two
	 * parallel resource arrays.
	 */
	HashMap<String, String> options;
	String[] StateValues;
	
	Button btnEditPwd;
	
	String cid = "";
	String sid = "";
	String version = "";
	/**
	 * Last masked payload, built in onCreate and rebuilt by Save; Refresh sends whatever value it
	 * currently holds.
	 */
	String Encrypted = "";
	
	String fname = "";
    String lname = "";
    String mobileno = "";
    String stateid = "";
    String city = "";
	
	ProgressDialog pDialog;
	
	/**
	 * True only from a Save request until its reply; onPostExecute resets it, and a rejected
	 * mobile number resets it at once.
	 */
	boolean isUpdate = false;
	
	/**
	 * The Save item, kept so a successful update reply can switch it back to Edit.
	 */
	MenuItem mnuitem;
	
	String ExtSeparator = "";
	String BaseUrl = "";
	String sWait = "";		
	String sErrorOccurred = "";
	String sChkInternet = "";
	String sInvalidMobileNo = "";
	
	/**
	 * Milliseconds passed to HttpURLConnection as both the connect and the read timeout.
	 */
	int ReqTimeout;	
	String sRequestError = "";

	/**
	 * Re-fetches the profile: hides the message and keyboard, points url at the profile endpoint
	 * with the current payload, and starts the task only when a connection exists.
	 */
	MenuItem.OnMenuItemClickListener RefreshButtonClickListener = new MenuItem.OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			
			lblMsg.setVisibility(View.GONE);
			
			// Takes the window token from the focused view, guarded for the case where no view has
			// focus.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			url = BaseUrl + "CustomerProfile.ashx?q=" + Encrypted;			
			
			if(Utility.hasConnection((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)))
            	new HttpAsyncTask().execute();
            else
            {
            	lblMsg.setText(sChkInternet);
            	lblMsg.setVisibility(View.VISIBLE);
            }			
			// Returning false does not consume the click, so normal menu handling still runs.
			return false;
		}

	};
	
	/**
	 * One menu item serves both modes, told apart by its title: "Edit" unlocks the form, "Save"
	 * submits it.
	 */
	MenuItem.OnMenuItemClickListener EditButtonClickListener = new MenuItem.OnMenuItemClickListener() {
		
		@Override		
		public boolean onMenuItemClick(MenuItem item) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	    inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			if (item.getTitle().toString().equalsIgnoreCase("Save"))
			{
				isUpdate = true;
				
				fname = txtFirstName.getText().toString();
                lname = txtLastName.getText().toString();
                mobileno = txtMobile.getText().toString();
                
                // Rejects a leading "0+" or "+91", any space or plus sign, and a leading 1 or 2;
                // for example "+919876543210" fails and "9876543210" passes.
                if (mobileno.startsWith("0+") || mobileno.startsWith("+91") || mobileno.contains(" ") || mobileno.contains("+") || mobileno.startsWith("1") || mobileno.startsWith("2"))
                {
                	lblMsg.setText(sInvalidMobileNo);
                	lblMsg.setVisibility(View.VISIBLE);
                	isUpdate = false;
                	return false;
                }
                
                lblMsg.setVisibility(View.INVISIBLE);
                
                // Looks up the id of the chosen display name; the string concatenation turns a
                // missing key into the text "null".
                stateid = options.get(spnState.getSelectedItem()) + "";
                
                city = txtCity.getText().toString();
                
                // The first three parts match the load payload from onCreate, followed by the five
                // edited values in a fixed order.
                String ToEncrypt = cid + "~" + sid + "~" + version +  "~" + fname + "~" + lname + "~" + mobileno + "~" + stateid + "~" + city;
                
                CryptoProps objCryptoProps = new CryptoProps();
                objCryptoProps.setRawData(ToEncrypt);                
                Encrypted = CryptoUtil.MaskData(objCryptoProps);
                
                // The key produced by MaskData is appended after the separator resource, forming
                // the value of the q parameter.
                Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;
                
                url = BaseUrl + "UpdateProfile.ashx?q=" + Encrypted;			
                
                mnuitem = item;
                
                if(Utility.hasConnection((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)))
                	new HttpAsyncTask().execute();
                else
                {
                	lblMsg.setText(sChkInternet);
                	lblMsg.setVisibility(View.VISIBLE);
                }
			}
			else	
			{
				// Restores the key listener that onCreate stored in the view's tag.
				txtEmail.setKeyListener((KeyListener) txtEmail.getTag());				
				txtFirstName.setEnabled(true);
				txtLastName.setEnabled(true);
				txtCity.setEnabled(true);
				txtMobile.setEnabled(true);
				spnState.setEnabled(true);
				
				// The new title is what the "Save" check above matches on the next click.
				item.setTitle("Save");
				item.setIcon(R.mipmap.ic_save);
			}
			
			return false;
		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_profile);
		
		Drawable d = ContextCompat.getDrawable(prflContext, R.mipmap.action);
    	
    	getSupportActionBar().setDisplayUseLogoEnabled(true);
    	getSupportActionBar().setBackgroundDrawable(d);
    	getSupportActionBar().setDisplayShowTitleEnabled(false);
    	getSupportActionBar().setLogo(R.mipmap.logo_title); 
    	getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        ExtSeparator = getResources().getString(R.string.ExtSeparator);
        BaseUrl = getResources().getString(R.string.BaseUrl);
        
        sWait = getResources().getString(R.string.Wait);
        sErrorOccurred = getResources().getString(R.string.ErrorOccurred);
        sChkInternet = getResources().getString(R.string.InternetConnectionLost);
        
        sInvalidMobileNo = getResources().getString(R.string.InvalidMobileNo);
		
		
		// Throws NumberFormatException if the Timeout resource is not a plain integer.
		ReqTimeout = Integer.parseInt(getResources().getString(R.string.Timeout));
        sRequestError = getResources().getString(R.string.request_error);
        
		// Both ids default to empty strings when the preferences lack them.
		SharedPreferences pref = getApplicationContext().getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
        
        sid = pref.getString("sid", "");
        cid = pref.getString("cid", "");
        version = "";
		
	    // If the package lookup fails, version stays empty and the payload carries an empty third
	    // part.
	    PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		lblMsg = (TextView) findViewById(R.id.lblMsg);
		spnState = (Spinner) findViewById(R.id.spnState);
		
		lblMsg.setVisibility(View.INVISIBLE);
		btnEditPwd = (Button) findViewById(R.id.btnEditPwd);
		
		options = new HashMap<String, String>();
		
		String[] StateKeys = getResources().getStringArray(R.array.state_keys_arrays);
	    StateValues = getResources().getStringArray(R.array.state_values_arrays);
	    
	    // Pairs keys and values by index, so the values array must be at least as long as the keys
	    // array.
	    for(int i=0; i < StateKeys.length; i++)
	    	options.put(StateKeys[i], StateValues[i]);
	    
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);

		dataAdapter.addAll(StateKeys);        
          
        dataAdapter.setDropDownViewResource(R.layout.spinner_textview);        
        // This later call replaces the layout set just above, so dropdown rows use the platform
        // layout.
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
        spnState.setAdapter(dataAdapter);
		
		final TextView btntxtChangePwd = (TextView) findViewById(R.id.txtChangePwd);	
	    
		btnEditPwd.setOnClickListener(new View.OnClickListener()
	  	 {
	   		@Override
	   		public void onClick(View v) 
	   		{
	        	Intent intent = new Intent(prflContext, ChangePasswordActivity.class);
                startActivity(intent);
            }
        });
		
	    txtEmail = (EditText) findViewById(R.id.txtEmail);
	    
	    txtCity = (TextView) findViewById(R.id.txtCity);
	    txtFirstName = (TextView) findViewById(R.id.txtFirstName);
	    txtLastName = (TextView) findViewById(R.id.txtLastName);
	    txtMobile =  (TextView) findViewById(R.id.txtMobile);
	    
	    // The initial load payload carries only cid, sid and version.
	    String ToEncrypt = cid + "~" + sid + "~" + version;
	    
        CryptoProps objCryptoProps = new CryptoProps();
        objCryptoProps.setRawData(ToEncrypt);                
        Encrypted = CryptoUtil.MaskData(objCryptoProps);
        
        Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;
        
        url = BaseUrl + "CustomerProfile.ashx?q=" + Encrypted;			
        
        // onPostExecute runs on the main thread only after onCreate returns, so disabling the
        // fields below still happens before the reply fills them.
        if(Utility.hasConnection((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)))
        	new HttpAsyncTask().execute();
        else
        {
        	lblMsg.setText(sChkInternet);
        	lblMsg.setVisibility(View.VISIBLE);
        }
        
        // Keeps the email field's key listener in its tag, then removes it to make the field
        // read-only; Edit puts it back.
        txtEmail.setTag(txtEmail.getKeyListener());
	    txtEmail.setKeyListener(null);
	    txtEmail.setEnabled(false);
	    
	    btntxtChangePwd.setEnabled(false);
	    
	    txtFirstName.setEnabled(false);
		txtLastName.setEnabled(false);
		txtCity.setEnabled(false);
		txtMobile.setEnabled(false);
		spnState.setEnabled(false);
	    
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        
        // Items are added by title, and the Edit listener relies on these exact titles.
        MenuItem mmu = menu.add("Refresh");                
        mmu.setOnMenuItemClickListener(RefreshButtonClickListener);
    	mmu.setIcon(R.mipmap.ic_menu_refresh);
    	mmu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	
    	MenuItem mi = menu.add("Edit");        
        mi.setIcon(R.mipmap.ic_edit).setOnMenuItemClickListener(EditButtonClickListener);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    	
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Case-insensitive linear search that returns the first matching index, or -1 when s is
	 * absent.
	 */
	private static int indexOf(String s, String[] arr) {    
		int i;  
		for (i = 0; i < arr.length; i++)		  
		       if (arr[i].equalsIgnoreCase(s)) 
		    	   return i;  
		return -1;		
	}
	private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// A non-cancellable dialog blocks the screen on the main thread until onPostExecute
			// dismisses it.
			pDialog = new ProgressDialog(ProfileActivity.this);
			pDialog.setMessage(sWait);		
			pDialog.setCancelable(false);
			pDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
	        InputStream in = null;

	    	try{	    		
	    		
	    		// Only spaces are percent-encoded; every other character of the payload goes out
	    		// as is.
	    		URL url_connect = new URL(url.replace(" ", "%20"));
	    		
	    		URLConnection urlConn = url_connect.openConnection();
	    		
	    		// Non-HTTP schemes raise an IOException, which the catch below turns into the
	    		// error reply.
	    		if(!(urlConn instanceof HttpURLConnection)) {
	    		     throw new IOException ("URL is not an Http URL");
	    		}
	    		
	    		HttpURLConnection httpConn = (HttpURLConnection)urlConn;
	    		 
	    		httpConn.setAllowUserInteraction(false);
	    		httpConn.setInstanceFollowRedirects(true);
	    		httpConn.setRequestMethod("GET");
	    		httpConn.setConnectTimeout(ReqTimeout);
	    		httpConn.setReadTimeout(ReqTimeout);
	    		
	    		int response = httpConn.getResponseCode();
	    		
	    		// Any status other than 200 gives the error reply without reading the body.
	    		if (response == HttpURLConnection.HTTP_OK) 
	    		{
	    		
		    		in = httpConn.getInputStream();
		            
		    		// Lines are joined without separators, so line breaks in the body are dropped;
		    		// the platform default charset decodes the bytes.
		    		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			        StringBuilder str = new StringBuilder();
			        String line = null;
			        while((line = reader.readLine()) != null){
			            str.append(line);
			        }
			        in.close();
			        sResponse = str.toString();
			        
			        // The joined body is passed as masked data and replaced by its unmasked text.
			        CryptoProps objCryptoProps = new CryptoProps();
	                objCryptoProps.RawDataEncrypted = sResponse;                
	                sResponse = CryptoUtil.DeMaskData(objCryptoProps);
	    		}
	    		else
	    			sResponse = "0~" + sRequestError;
	        }
	        catch(Exception ex){
	        	ex.printStackTrace();
	        	
	        	sResponse = "0~" + sRequestError;
	        }
			finally{
		        if (in != null) {
		            try {
		                in.close();
		            } catch(Exception ec){
		            	ec.printStackTrace();
		            	
		            	sResponse = "0~" + sRequestError;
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
			
			// Replies are tilde-separated with a status first; "1" means success, and anything
			// else is followed by a message.
			String[] sArr = sResponse.split("~");
			
			if (sArr.length > 1)
			{
				if (isUpdate == false)
				{
					if (sArr[0].equalsIgnoreCase("1"))	
					{
						SharedPreferences pref = getApplicationContext().getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
						String sEmail = pref.getString("email", "");
						
                        // A successful load is "1~first~last~mobile~stateId~city"; for example
                        // "1~A~B~9876543210~12~empty" gives city "" and selects the spinner entry
                        // whose value is "12".
                        String FName = sArr[1];
                        String LName = sArr[2];
                        String MobileNo = sArr[3];
                        int StateID = 0;
                        // A blank state id leaves StateID at 0 instead of failing in parseInt.
                        if (sArr[4].trim().equalsIgnoreCase("") != true)
                        	StateID = Integer.parseInt(sArr[4]);
                        String City = sArr[5];
                        if (City.equalsIgnoreCase("empty") == true)
                        	City = "";
                        
                        txtEmail.setText(sEmail);
                        txtFirstName.setText(FName);
                        txtLastName.setText(LName);
                        txtMobile.setText(MobileNo);
                        spnState.setSelection(indexOf(StateID + "", StateValues));
                        txtCity.setText(City);
					}
					else
					{
						sMsg = sArr[1];
						
						boolean sessionFlag = false;
						boolean upgradeFlag = false;
						
						// Codes matching the Session_Code or Upgrade_Code resources open
						// CustomDialog with the matching flag; any other code only shows its
						// message in lblMsg.
						if (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Session_Code)) == true)
							sessionFlag = true;						
						else if (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code)) == true)
							upgradeFlag = true;
						
						if (sessionFlag == true || upgradeFlag == true)
						{							
							CustomDialog cdd = new CustomDialog(sMsg, ProfileActivity.this, sessionFlag, upgradeFlag);
							cdd.show();
						}
						else
						{
							lblMsg.setText(sMsg);
							lblMsg.setVisibility(View.VISIBLE);
						}
					}
				}
				else	
				{
					// Cleared first so the next reply is handled as a profile load whatever this
					// one says.
					isUpdate = false;
					
					if (sArr[0].equalsIgnoreCase("1"))	
					{										
						// On success the form returns to read-only and the item to Edit; on
						// failure the fields stay editable and the title stays Save, so the user
						// can try again.
						txtFirstName.setEnabled(false);
						txtLastName.setEnabled(false);
						txtCity.setEnabled(false);
						txtMobile.setEnabled(false);
						spnState.setEnabled(false);
						
						mnuitem.setTitle("Edit");            	
						mnuitem.setIcon(R.mipmap.ic_edit);
					}
					else
					{
						sMsg = sArr[1];
						boolean sessionFlag = sArr[0].equalsIgnoreCase(getResources().getString(R.string.Session_Code));
						boolean upgradeFlag = sArr[0].equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code));
						if (sessionFlag == true || upgradeFlag == true)
							new CustomDialog(sMsg, ProfileActivity.this, sessionFlag, upgradeFlag).show();
						else
						{
							lblMsg.setText(sMsg);
							lblMsg.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	}
	
}
