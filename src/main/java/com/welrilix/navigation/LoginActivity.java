/*
 * Signs a user in by sending a tilde-joined, masked payload of credentials and device details to
 * the server, then either returns a result to the activity that started it or resumes the pending
 * order saved under "order" in the "MyPref" preferences. The network calls are AsyncTask inner
 * classes that read the shared url field and write shared fields such as CustomerId, service and
 * strOrderno, so a handler must set url and ToEncrypt before it starts a task. Replies are
 * tilde-separated with a code in field 0, and several onPostExecute methods build the next URL and
 * start the next task: login, then CheckService, then for electricity, gas and landline GetOrderNo
 * and a bill check. The isCheckService flag lets HttpAsyncTask parse both the login reply and the
 * CheckService reply.
 */
package com.welrilix.navigation;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welrilix.R;
import com.welrilix.dashboard.MainActivity;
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
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

/**
 * Holds the form state and the fields the async tasks share; the tasks run their callbacks on the
 * UI thread, so these fields are written in the order the chain of callbacks runs.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Milliseconds for both the connect and read timeouts of every request, parsed from a string
     * resource in onCreate; a non-numeric resource makes Integer.parseInt throw there.
     */
    int ReqTimeout;
    TextView txtPwd, txtEmail,btn,txtBtnTerms,lblMsg;
    Context lgnContext = this;
    /**
     * url is the one address the next task will fetch, so it is overwritten just before each
     * execute(); this outer strResponse is used only by HttpAsyncTask, since the other task
     * classes declare their own field of that name.
     */
    String url = "", strResponse = "", sEmail = "", sMsg = "";
    String DeviceInfo = "", ExtSeparator = "", BaseUrl = "";
    ProgressDialog pDialog;
    /**
     * Message texts are loaded from resources in onCreate; service, operator, mobileno, amount and
     * opproduct are filled from the stored order once a login succeeds, and bu and pc from the
     * launch extras.
     */
    String sEmailIdReqd = "", sPasswordReqd = "", sInvalidEmailId = "",
            sInvalidMobileNo = "", sServiceUnavailable = "", sErrorOccurred = "",
            sChkInternet = "", sRequestError = "", version = "", sWait = "", sWelcome = "",sTermsUrl = "",
            service = "", mobileno = "", amount = "",operator="",sService = "",phoneno="", identifier ="",
            ipaddress ="", MacAddress = "",sElectricity = "", sGas = "",SessionId = "", CustomerId = "",strsession = "",
            strOrderno = "",strDueDate="",sLandline = "",bu,pc,strcity;
    /**
     * Numeric service code 1 to 6 picked from the stored order's first field; it is sent inside
     * the CheckService and GetOrderNo payloads and passed to MainActivity as "showDialog".
     */
    int serv =0;
    /**
     * False while the login reply is awaited; set true just before the CheckService call so
     * HttpAsyncTask.onPostExecute parses the next reply as a service check instead of a login.
     */
    boolean isCheckService = false;
    UserSessionManager session;
    Button btnLogin;
    Activity activity = this;
    /**
     * ToEncrypt is read by mobile_dth_handler and electricity_handler, so it must be assigned
     * before either runs; the login click handler builds its own local ToEncrypt and leaves this
     * one alone.
     */
    String strMsg,strErrCode,strResultCode,ToEncrypt,strAmt,opproduct;

   /**
    * Stays null until the phone-state permission is held; the phone number and device id are read
    * from it only in onCreate.
    */
   TelephonyManager tm;
    /**
     * Matched in onRequestPermissionsResult to tell this permission reply from any other.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Method to validate email id entered by user
     */
    public static boolean isValidEmail(CharSequence target)
    {
        // A null input counts as valid; the login handler never passes null, and it rejects empty
        // text before calling this.
        if (target == null){
            return true;
        }else
        {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Used on the trimmed password, so only inner spaces are found; null input throws on length().
     */
    public static boolean isSpace(CharSequence target)
    {
        // Character.isSpaceChar accepts Unicode space, line and paragraph separators, so "ab c"
        // returns true while "ab\tc" returns false because a tab is a control character; empty
        // input returns false.
        char currentChar;
        for (int i=0; i<target.length();i++)
        {
            currentChar = target.charAt(i);
            if (Character.isSpaceChar(currentChar))
                return true;
        }
        return false;
    }

    /**
     * Loads texts, collects device identifiers once, and wires the three click handlers; the
     * network work starts only from the login button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must come before the findViewById calls below, or they return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Background drawable for the action bar, set just below along with the logo.
        Drawable d = ContextCompat.getDrawable(lgnContext,R.mipmap.action);

        // setting action bar title text and icon
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setBackgroundDrawable(d);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setLogo(R.mipmap.logo_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         // Keeps a reference to this activity; the same value the field initializer already set.
         activity =LoginActivity.this;
         // reading string values from strings.xml file
        ExtSeparator = getResources().getString(R.string.ExtSeparator);
        // Every request is BaseUrl plus a handler name plus "?q=" and the masked payload.
        BaseUrl = getResources().getString(R.string.BaseUrl);
        sEmailIdReqd = getResources().getString(R.string.EmailIdReqd);
        sPasswordReqd = getResources().getString(R.string.PasswordReqd);
        sInvalidEmailId = getResources().getString(R.string.InvalidEmailId);
        sInvalidMobileNo = getResources().getString(R.string.InvalidMobileNo);
        sWait = getResources().getString(R.string.Wait);
        sServiceUnavailable = getResources().getString(R.string.ServiceUnavailable);
        sErrorOccurred = getResources().getString(R.string.ErrorOccurred);
        sChkInternet = getResources().getString(R.string.InternetConnectionLost);
        sRequestError = getResources().getString(R.string.request_error);
        sTermsUrl = getResources().getString(R.string.TermsUrl);
        sElectricity=getResources().getString(R.string.electric);
        sGas=getResources().getString(R.string.gas);
        sLandline=getResources().getString(R.string.landline_bill);

        // reading timeout value in integer from strings.xml
        ReqTimeout = Integer.parseInt(getResources().getString(R.string.Timeout));

        // Each new instance starts in login mode, so the first HttpAsyncTask reply is read as a
        // login answer.
        isCheckService = false;

        // initializing view element
        session = new UserSessionManager(lgnContext);
        // The message label is hidden until a validation error, a server message or a connection
        // failure sets its text.
        lblMsg = (TextView)findViewById(R.id.lblMsg);
        lblMsg.setVisibility(View.GONE);
        btn = (TextView)findViewById(R.id.txtBtnForgotPwd);
        txtBtnTerms = (TextView)findViewById(R.id.txtBtnTerms);
        btnLogin = (Button)findViewById(R.id.btnLogin);

        // From Android 6 the phone-state permission must be granted at run time before the
        // TelephonyManager reads below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            int hasReadPhoneStatePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
             // The request is answered later in onRequestPermissionsResult, so on a first run tm
             // is still null when the phone number and device id are read below.
             requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_ASK_PERMISSIONS);
            }else {
                tm = (TelephonyManager) lgnContext.getSystemService(Context.TELEPHONY_SERVICE);

            }
        } else {
            // Pre-Marshmallow
            tm = (TelephonyManager) lgnContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        // With no TelephonyManager, phoneno and identifier keep their empty defaults.
        if (tm != null) {
            phoneno = tm.getLine1Number();
            identifier = tm.getDeviceId();

        }
        // An empty or null device id falls back to the Settings.Secure ANDROID_ID, so identifier
        // is filled either way before it goes into the payload.
        if(identifier == null || identifier.length() == 0) {
            identifier = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        // get macaddress code
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Both branches read the MAC address from the current connection info, whatever the Wi-Fi
        // state.
        if(wifiManager.isWifiEnabled())
        {
            // WIFI ALREADY ENABLED. GRAB THE MAC ADDRESS HERE
            WifiInfo info = wifiManager.getConnectionInfo();
            MacAddress = info.getMacAddress();
        }
        else
        {
            WifiInfo info = wifiManager.getConnectionInfo();
            MacAddress = info.getMacAddress();
        }

        //get Ip address code
        try {
            // getLocalAddress may return null; any exception thrown here leaves ipaddress as an
            // empty string so the payload still gets that field.
            ipaddress = getLocalAddress();
            Log.e("ip address of login", ipaddress);
        } catch (Exception e) {
            ipaddress = "";
        }
        // forgot password click handler
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // finish() removes the login screen, so Back from the forgot-password screen does
                // not return here.
                Intent intent = new Intent(lgnContext, ForgotPasswordActivity.class);
                startActivity(intent);
                finish();

            }
        });

        // to open Terms and Conditions page
        txtBtnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms page gets the URL from resources and a "from" extra of "login"; this
                // screen is finished as well.
                Intent intent = new Intent(lgnContext, TermsActivity.class);
                intent.putExtra("url", sTermsUrl);
                intent.putExtra("from", "login");
                startActivity(intent);
                finish();
            }
        });

        // login button click handler
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // getting string values from text box
                txtPwd = (TextView) findViewById(R.id.txtPassword);
                txtEmail = (TextView) findViewById(R.id.txtEmail);
                // Trimming drops outer spaces before the checks, so " abc " is accepted as "abc"
                // while "ab c" is later rejected by isSpace.
                String sPwd = txtPwd.getText().toString().trim();
                sEmail = txtEmail.getText().toString().trim();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // With no focused view a null token is passed, which hides nothing.
                inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // validation on email id, password
                if ((sEmail.length() == 0)) {
                    // The checks run in order (email empty, email format, password empty, space in
                    // password), and the first failure is shown without any request.
                    lblMsg.setText(sEmailIdReqd);
                    lblMsg.setVisibility(View.VISIBLE);
                } else if (!isValidEmail(sEmail)) {
                    lblMsg.setText(sInvalidEmailId);
                    lblMsg.setVisibility(View.VISIBLE);
                }
                else if (sPwd.length() == 0) {
                    lblMsg.setText(sPasswordReqd);
                    lblMsg.setVisibility(View.VISIBLE);
                }
                else if (isSpace(sPwd)) {
                    lblMsg.setText("Space not allowed!");
                    lblMsg.setVisibility(View.VISIBLE);
                } else {
                    // getting app version code and app info
                    lblMsg.setVisibility(View.INVISIBLE);
                    // If the package lookup fails, version keeps its earlier value, an empty
                    // string on first use.
                    try {
                        PackageInfo pInfo = LoginActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                        version = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                    }
                    String release = Build.VERSION.RELEASE;
                    int SdkInt = Build.VERSION.SDK_INT;
                    String board = Build.BOARD;
                    String brand = Build.BRAND;
                    String device = Build.DEVICE;
                    String manufacturer = Build.MANUFACTURER;
                    String model = Build.MODEL;
                    // DeviceInfo is release, manufacturer and model joined by hyphens, and is
                    // reused later in MyAuth and in the bill-check payloads.
                    DeviceInfo = release + "-" + manufacturer + "-" + model;

                    DisplayMetrics dm= new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // Screen size in pixels, sent as one field such as "1080x1920".
                    int width = dm.widthPixels;
                    int height = dm.heightPixels;

                    // Fourteen fields in this order: version, email, password, release, SDK level,
                    // board, brand, device, manufacturer, model, width x height, identifier, IP
                    // address, MAC address.
                    String ToEncrypt = version + "~" + sEmail + "~" + sPwd + "~" + release + "~"
                            + SdkInt + "~" + board + "~" + brand + "~" + device + "~"
                            + manufacturer + "~" + model + "~" + width + "x" + height + "~" + identifier + "~"+ ipaddress + "~" + MacAddress;

                    // encryption of data
                    CryptoProps objCryptoProps = new CryptoProps();
                    // The masked text is followed by ExtSeparator and the Key read from the same
                    // props object after MaskData, so the server receives both in the one query
                    // value.
                    objCryptoProps.setRawData(ToEncrypt);
                    String Encrypted = CryptoUtil.MaskData(objCryptoProps);
                    Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;
                    // url must be set before HttpAsyncTask starts, because doInBackground reads
                    // the field; isCheckService is false here, so the reply is handled as a login.
                    url = BaseUrl + "AuthUser.ashx?q=" + Encrypted;
                    // checking internet connection availability
                    if (Utility.hasConnection((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)))
                    {
                        // if internet available proceed to make server call
                        new HttpAsyncTask().execute();
                    } else {
                        // else display msg on screen
                        lblMsg.setText(sChkInternet);
                        lblMsg.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    // handle telephony manager object once the permission is answered
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the phone-state request is handled here; any other code goes to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:

                // An empty result array, as when the request is cancelled, is treated like a
                // denial; a grant only sets tm and does not read the phone fields again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tm = (TelephonyManager) lgnContext.getSystemService(Context.TELEPHONY_SERVICE);
                } else {
                    Toast.makeText(this, "Phone state permission denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private String getLocalAddress(){
        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {

                    InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().length() <= 15)
                        {
                        return inetAddress.getHostAddress();
                    }
                }

            }
        }
        catch (Exception ex) {
            String e =  ex.toString();
            Log.e("Exception", e);

        }
        return null;
    }
    /**
     * Needs ToEncrypt and isCheckService set by the caller; the CheckService reply comes back to
     * HttpAsyncTask, which reads it in check-service mode.
     */
    public void mobile_dth_handler(){
        CryptoProps objCryptoProps = new CryptoProps();
        objCryptoProps.setRawData(ToEncrypt);
        String Encrypted = CryptoUtil.MaskData(objCryptoProps);
        Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;
        url = BaseUrl + "CheckService.ashx?q=" + Encrypted;

        // checking internet connection availability
        if (Utility.hasConnection((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            // if internet available proceed to make server call
            new HttpAsyncTask().execute();
        } else {
            // else display msg on screen
            lblMsg.setText(sChkInternet);
            lblMsg.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Sends the same CheckService request as mobile_dth_handler but routes the reply to
     * HttpAsyncTask_ele_chk, which goes on to fetch an order number.
     */
    public void electricity_handler(){
        Log.e("Encrypt String", ToEncrypt);
        CryptoProps objCryptoProps = new CryptoProps();
        objCryptoProps.setRawData(ToEncrypt);
        String Encrypted = CryptoUtil.MaskData(objCryptoProps);
        Log.e("encrypted data", Encrypted);
        Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;
        Log.e("encrypted data1", Encrypted);
        url = BaseUrl + "CheckService.ashx?q=" + Encrypted;

        if (Utility.hasConnection((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            new HttpAsyncTask_ele_chk().execute();
        } else {
            // else display msg on screen
            lblMsg.setText(sChkInternet);
            lblMsg.setVisibility(View.VISIBLE);
        }
    }

/**
 * Runs the bill check whose URL HttpAsyncTaskGetOrder built; a reply with result and error codes
 * both "0" saves the order to MyPref and opens OrderSummaryActivity, any other reply sends the
 * user to MainActivity.
 */
private class HttpTranscAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Shadows the outer strResponse, so this task's reply never reaches HttpAsyncTask.
     */
    String strResponse = "";

    protected void onPreExecute() {
        super.onPreExecute();
        // pDialog is one shared field; each task replaces it with its own dialog and dismisses it
        // in onPostExecute.
        pDialog = new ProgressDialog(LoginActivity.this);
        pDialog.setMessage(sWait);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    protected Void doInBackground(Void... obj) {
        InputStream in = null;
        try {
            // Only spaces are percent-encoded; every other character of the masked payload is sent
            // as it is.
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
            // A non-200 status gives the same "0~" + message shape as an exception, so
            // onPostExecute always has at least one tilde field to split.
            if(httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder str = new StringBuilder();
                String line = null;
                // readLine strips line endings and the lines are joined with nothing between them
                // before unmasking.
                while((line = reader.readLine()) != null) {
                    str.append(line);
                }
                in.close();
                strResponse =  str.toString();
                CryptoProps objCryptoProps = new CryptoProps();
                objCryptoProps.RawDataEncrypted = strResponse;
                // The body is unmasked before parsing, so the tilde fields below are read from the
                // plain text.
                strResponse = CryptoUtil.DeMaskData(objCryptoProps);
                Log.e("strResponse", strResponse);
            }else{
                strResponse = "0~"+ sRequestError;
            }
        } catch (Exception e) {
            e.printStackTrace();
           strResponse = "0~"+ sRequestError;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ec) {
                    ec.printStackTrace();
                    // A failed close also replaces the reply with the error text, even after a
                    // full read.
                    strResponse = "0~"+ sRequestError;
                }
            }
        }

        return null;
    }

    protected void onPostExecute(final Void unused) {
        super.onPostExecute(unused);

        // dismiss progress dialog in exists
        if (pDialog.isShowing())
            pDialog.dismiss();
        Log.e("strResponse99", strResponse);
        // Success needs four fields: result code, error code, message and amount; the two-field
        // error string "0~message" goes to the else branch.
        String[] sArr = strResponse.split("~");
        if (sArr.length >= 4){

            strResultCode = sArr[0];
            strErrCode = sArr[1];
            strMsg = sArr[2];
            strAmt = sArr[3];

            // To show success msg
            if (strResultCode.equalsIgnoreCase("0") && strErrCode.equalsIgnoreCase("0")) {

                // Field 4 holds a session value and field 5 a due date; when absent they default
                // to an empty string and "NA".
                strsession = sArr.length > 4 ? sArr[4] : "";
                strDueDate = sArr.length > 5 ? sArr[5] : "NA";
                // Six fields, service, operator, mobile number, amount, product and a final "0",
                // the same layout HttpAsyncTask reads back with the service charge last, for
                // example "Gas~OpA~12345~250.00~P1~0".
                String sOrderSummary = service + "~" +  operator + "~" + mobileno + "~" + strAmt+ "~" + opproduct + "~0";
                Log.e("sOrderSummary", sOrderSummary);
                String electri_xtra = strOrderno + "~" + opproduct + "~" + bu + "~" + pc;
                Log.e("electri_xtra", electri_xtra);
                SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Clearing and applying first empties MyPref, so only the keys written below
                // remain for the order summary screen.
                editor.clear();
                editor.apply();
                amount = strAmt;
                Log.e("electri_amount", amount);
                editor.putString("order", sOrderSummary);
                editor.putString("strOrderno", strOrderno);
                editor.putString("biller",opproduct);
                editor.putString("bu",bu);
                // The biller group key gets the same bu value as "bu".
                editor.putString("billerGrp",bu);
                editor.putString("pc",pc);
                editor.putString("DueDate",strDueDate);
                editor.putString("ftlsession",strsession);

                editor.apply();

                // The login screen is not finished here, so it stays under the order summary.
                Intent intent = new Intent(getApplicationContext(), OrderSummaryActivity.class);
                startActivity(intent);

            // if transaction failure redirect to mainactivity page send send error msg
            } else {
                // Used only for the log line below; the intent extras carry the fields one by one.
                String errorSummary = strMsg + "~" + mobileno + "~" + operator;
                Log.e("errorSummary11", errorSummary);

                // A message containing "Either no bill pending" is replaced with a generic prompt
                // before it is passed on; any other message is also put on the label just before
                // this screen finishes.
                if(strMsg.contains("Either no bill pending")) {
                    strMsg = "Data entered seems incorrect. Please check and try again.";
                }else{
                    lblMsg.setText(strMsg);
                }
                Intent intent = new Intent(lgnContext, MainActivity.class);
                // NEW_TASK with CLEAR_TASK removes the existing task's activities, so MainActivity
                // becomes the only screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("Flag", true);
                intent.putExtra("service", service);
                intent.putExtra("strMsg", strMsg);
                intent.putExtra("mobileno", mobileno);
                intent.putExtra("pageFlag", true);
                intent.putExtra("strbillAmt",strAmt);
                intent.putExtra("bu", bu);
                intent.putExtra("pc", pc);
                intent.putExtra("operator", operator);
                startActivity(intent);
                finish();

            }
        }
        else {
            // Takes field 1 when there are two or three fields, else field 0; "0~Request failed"
            // gives "Request failed", and an empty reply splits into one empty field.
            strMsg = sArr.length > 1 ? sArr[1] : sArr[0];
            String errorSummary = strMsg + "~" +  mobileno + "~" + operator + service;
            Log.e("errorSummary33", errorSummary);


            Intent intent = new Intent(lgnContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("Flag", true);
            intent.putExtra("service", service);
            intent.putExtra("strMsg", strMsg);
            intent.putExtra("mobileno", mobileno);
            intent.putExtra("pageFlag", true);
            intent.putExtra("bu", bu);
            intent.putExtra("pc", pc);
            intent.putExtra("operator", operator);
            startActivity(intent);
            finish();


        }

    }

}
    /**
     * Reads the GetOrderNo reply; on "1~orderNo" it stores the order number, builds the bill-check
     * URL that fits the current service and starts HttpTranscAsyncTask.
     */
    class HttpAsyncTaskGetOrder extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the outer strResponse, like the other task classes.
         */
        String strResponse = "";

        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setMessage(sWait);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected Void doInBackground(Void... obj) {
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
                if(httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder str = new StringBuilder();
                    String line = null;
                    while((line = reader.readLine()) != null) {
                        str.append(line);
                    }
                    in.close();
                    strResponse =  str.toString();
                    CryptoProps objCryptoProps = new CryptoProps();
                    objCryptoProps.RawDataEncrypted = strResponse;
                    strResponse = CryptoUtil.DeMaskData(objCryptoProps);
                    Log.e("strResponse", strResponse);
                }else{
                    strResponse = "0~"+ sRequestError;
                }
            } catch (Exception e) {
                e.printStackTrace();
                strResponse = "0~"+ sRequestError;
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ec) {
                        ec.printStackTrace();
                        strResponse = "0~"+ sRequestError;
                    }
                }
            }

            return null;
        }

        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            // dismiss progress dialog in exists
            if (pDialog.isShowing())
                pDialog.dismiss();
            Log.e("strRes ORDER NUMBER", strResponse);
            String[] sArr = strResponse.split("~");
            // Fewer than two fields goes to the else branch, which only records the message.
            if (sArr.length >= 2) {
                if (sArr[0].equalsIgnoreCase("1")) {
                    strOrderno = sArr[1];
                    Log.e("ORDER No.", strOrderno);
                    // service was set from the stored order before the CheckService call;
                    // electricity and gas compare with the resource names, and every other service
                    // uses the landline check.
                    if ((service.equalsIgnoreCase(sElectricity))) {

                        // Thirteen fields: customer id, session id, version, product, mobile
                        // number, bu, pc, a fixed "1", the text "test", order number, IP address,
                        // device info and identifier.
                        String ToEncrypt = CustomerId + "~" + SessionId + "~" + version
                                + "~" + opproduct + "~" + mobileno+ "~" + bu+ "~" + pc + "~1~test~"
                                + strOrderno + "~" + ipaddress + "~" + DeviceInfo + "~" + identifier;
                        Log.e("Encrypt String", ToEncrypt);

                        CryptoProps objCryptoProps2 = new CryptoProps();
                        objCryptoProps2.setRawData(ToEncrypt);
                        String Encrypted2 = CryptoUtil.MaskData(objCryptoProps2);
                        Encrypted2 = Encrypted2 + ExtSeparator + objCryptoProps2.Key;
                        Log.e("encrypted data", Encrypted2);
                        url = BaseUrl + "ElectricityCheck.ashx?q=" + Encrypted2;
                    }else if ((service.equalsIgnoreCase(sGas))) {
                            // Same layout as the electricity payload except that field 8 carries
                            // amount instead of the fixed "1".
                            String ToEncrypt = CustomerId + "~" + SessionId + "~" + version
                                    + "~" + opproduct + "~" + mobileno + "~" + bu + "~" + pc + "~" + amount
                                    + "~test~" + strOrderno + "~" + ipaddress + "~" + DeviceInfo + "~" + identifier;

                            Log.e("GasCheck ToEncrypt", ToEncrypt);
                            CryptoProps objCryptoProps2 = new CryptoProps();
                            objCryptoProps2.setRawData(ToEncrypt);
                            String Encrypted2 = CryptoUtil.MaskData(objCryptoProps2);
                            Encrypted2 = Encrypted2 + ExtSeparator + objCryptoProps2.Key;
                            Log.e("GasCheck ToEncrypt enc", Encrypted2);
                            url = BaseUrl + "GasCheck.ashx?q=" + Encrypted2;
                    }else {
                        // Same thirteen-field layout as electricity, sent to the landline handler.
                        String ToEncrypt = CustomerId + "~" + SessionId + "~" + version
                                + "~" + opproduct + "~" + mobileno + "~" + bu + "~" + pc + "~1~test~"
                                + strOrderno + "~" + ipaddress + "~" + DeviceInfo + "~" + identifier;
                        Log.e("landlineCheck ToEncrypt", ToEncrypt);
                        CryptoProps objCryptoProps2 = new CryptoProps();
                        objCryptoProps2.setRawData(ToEncrypt);
                        String Encrypted2 = CryptoUtil.MaskData(objCryptoProps2);
                        Encrypted2 = Encrypted2 + ExtSeparator + objCryptoProps2.Key;
                        Log.e("LandlineChk ToEncpt enc", Encrypted2);
                        url = BaseUrl + "LandlineCheck.ashx?q=" + Encrypted2;
                    }
                } else {
                    // no order number: show the answer, and no bill check runs with the previous url
                    sMsg = sArr[1];
                    lblMsg.setText(sMsg);
                    lblMsg.setVisibility(View.VISIBLE);
                    return;
                }
                // The bill check starts only with a live connection; otherwise the message is
                // shown and the chain stops here.
                if (Utility.hasConnection((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                    new HttpTranscAsyncTask().execute();
                } else {
                    // else display msg on screen
                    lblMsg.setText(sChkInternet);
                    lblMsg.setVisibility(View.VISIBLE);
                }

            }
            else{
                // A one-field reply is only stored and logged; nothing is shown and the dialog is
                // already gone.
                sMsg = sArr[0];
                Log.e("Message",  sMsg);
            }

        }

    }

    // fetch and handle ChkService response
    private class HttpAsyncTask_ele_chk extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the outer strResponse, so HttpAsyncTask does not see this reply.
         */
        String strResponse = "";

        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setMessage(sWait);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected Void doInBackground(Void... obj) {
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
                if(httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder str = new StringBuilder();
                    String line = null;
                    while((line = reader.readLine()) != null) {
                        str.append(line);
                    }
                    in.close();
                    strResponse =  str.toString();
                    CryptoProps objCryptoProps = new CryptoProps();
                    objCryptoProps.RawDataEncrypted = strResponse;
                    strResponse = CryptoUtil.DeMaskData(objCryptoProps);
                    Log.e("strResponse", strResponse);
                }else{
                    strResponse = "0~"+ sRequestError;
                    Log.e("strResponse", strResponse);
                }
            } catch (Exception e) {
                e.printStackTrace();
                strResponse = "0~"+ sRequestError;
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ec) {
                        ec.printStackTrace();
                        strResponse = "0~"+ sRequestError;
                    }
                }
            }

            return null;
        }

        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);

            // dismiss progress dialog in exists
            if (pDialog.isShowing())
                pDialog.dismiss();
            Log.e("strResponse", strResponse);
            String[] sArr = strResponse.split("~");
            // A reply with fewer than two fields does nothing beyond closing the dialog.
            if (sArr.length >= 2) {
                sMsg = sArr[1];

                // if checkservice response code is 1 (success) make service call for get order number
                if (sArr[0].equalsIgnoreCase("1")) {

                    // Ten fields: customer id, session id, version, serv, mobile number, a fixed
                    // "0.00", product, then three empty fields from the trailing "~~~".
                    ToEncrypt = CustomerId + "~" + SessionId + "~" + version + "~"
                            + serv + "~" + mobileno + "~0.00~" + opproduct + "~~~";


                    Log.e("Encrypt String", ToEncrypt);
                    // object of cryptoProps class to call masking/encryption method
                    CryptoProps objCryptoProps1 = new CryptoProps();
                    objCryptoProps1.setRawData(ToEncrypt);
                    String Encrypted1 = CryptoUtil.MaskData(objCryptoProps1);
                    Encrypted1 = Encrypted1 + ExtSeparator + objCryptoProps1.Key;
                    Log.e("encrypted data", Encrypted1);
                    url = BaseUrl + "GetOrderNo.ashx?q=" + Encrypted1;
                    // get order number service call
                    if (Utility.hasConnection((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                        new HttpAsyncTaskGetOrder().execute();
                    } else {
                        // else display msg on screen
                        lblMsg.setText(sChkInternet);
                        lblMsg.setVisibility(View.VISIBLE);
                    }
                } else {

                    // handle session and upgrade code
                    boolean sessionFlag = false; boolean upgradeFlag = false;

                    // A failure code equal to the session resource code sets sessionFlag, one
                    // equal to the upgrade code sets upgradeFlag; the two are exclusive.
                    if(sArr[0].equalsIgnoreCase(getResources().getString(R.string.Session_Code))){
                        sessionFlag = true;
                    }else if(sArr[0].equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code))) {
                        upgradeFlag = true;
                    }
                    if (sessionFlag || upgradeFlag) {
                        // show custom dialog
                        CustomDialog cdd=new CustomDialog(sMsg,LoginActivity.this, sessionFlag, upgradeFlag);
                        cdd.show();
                    }else{
                        lblMsg.setVisibility(View.VISIBLE);
                        lblMsg.setText(sMsg);
                    }
                }
            }
        }
    }

    // login and check service call; response handling depends on isCheckService
    private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shows the welcome text once the user leaves for MainActivity or the order summary.
         */
        Toast toast;
        int duration = Toast.LENGTH_SHORT;

        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setMessage(sWait);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Writes the outer strResponse field, which onPostExecute then splits.
         */
        protected Void doInBackground(Void... obj) {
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
                if(httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder str = new StringBuilder();
                    String line = null;
                    while((line = reader.readLine()) != null) {
                        str.append(line);
                    }
                    in.close();
                    strResponse =  str.toString();
                    CryptoProps objCryptoProps = new CryptoProps();
                    objCryptoProps.RawDataEncrypted = strResponse;
                    strResponse = CryptoUtil.DeMaskData(objCryptoProps);
                }else{
                    strResponse = "0~"+ sRequestError;
                }
            } catch (Exception e) {
                e.printStackTrace();
                strResponse = "0~"+ sRequestError;
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ec) {
                        ec.printStackTrace();
                        strResponse = "0~"+ sRequestError;
                    }
                }
            }

            return null;
        }

        /**
         * Splits the reply and takes the check-service path when isCheckService is true, otherwise
         * the login path.
         */
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);

            // Used only to carry "isLoggedIn" back through setResult.
            Intent intentt=new Intent();

            // dismiss progress dialog in exists
            if (pDialog.isShowing())
                pDialog.dismiss();
            // splitting response string
            String[] sArr = strResponse.split("~");
            Log.e("strResponse", strResponse);
            Log.e("isCheckService", "" + isCheckService);

            // condition to check chkservice call executed or not
            if (isCheckService) {
                // In check-service mode a reply with fewer than two fields only closes the dialog.
                if (sArr.length >= 2) {
                    sMsg = sArr[1];
                    // if response code is 0 or 3 or upgrade code navigate to mainactivity page
                    if (sArr[0].equalsIgnoreCase("0") || sArr[0].equalsIgnoreCase("3") || (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Upgrade_Code)))) {
                        Log.e("isCheckService", "" + isCheckService);
                        // Codes "0", "3" and the upgrade code all go to MainActivity with the code
                        // and message as extras and finish this screen.
                        Intent intent = new Intent(lgnContext, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("showDialog", serv);
                        intent.putExtra("msgcode", sArr[0]);
                        intent.putExtra("ChkServiceMessage", sMsg);
                        intent.putExtra("Flag", true);
                        intent.putExtra("service", service);
                        intent.putExtra("mobileno", mobileno);
                        intent.putExtra("amount", amount);
                        intent.putExtra("operator", operator);
                        startActivity(intent);

                        // sWelcome was set by the login path just before the CheckService call.
                        toast = Toast.makeText(lgnContext, sWelcome, duration);
                        toast.show();

                        finish();

                    } else if (sArr[0].equalsIgnoreCase("1")) {
                        // With more than five fields, fields 3, 4 and 5 are read as promo code,
                        // amount and message; "1~ok~10~PC1~50~Save 50" gives a service charge of
                        // "10" and promo "PC1", "50", "Save 50".
                        String promocode = null, promoamt = null, promomsg = null;
                        if (sArr.length > 5) {
                            if (!sArr[3].equalsIgnoreCase("0") && !sArr[4].equalsIgnoreCase("0")) {
                                promocode = sArr[3];
                                promoamt = sArr[4];
                                promomsg = sArr[5];
                                Log.e("Promocode ", promocode);
                                Log.e("PromoAmt ", promoamt);
                                Log.e("PromomSG ", promomsg);
                            } else {
                                promocode = sArr[3];
                                promoamt = sArr[4];
                                promomsg = sArr[5];
                                Log.e("Promocode ", promocode);
                                Log.e("PromoAmt ", promoamt);
                                Log.e("PromomSG ", promomsg);
                            }
                        }
                        // The stored order needs at least five tilde fields, or reading sArray[4]
                        // throws.
                        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        String sOrder = pref.getString("order", "");
                        Log.e("sOrder",sOrder);
                        String[] sArray = sOrder.split("~");
                        sService = sArray[0];
                        String sOperator = sArray[1];
                        String sMobileNo = sArray[2];
                        String sAmount = sArray[3];
                        opproduct=sArray[4];
                        String servCharge = "0";
                        // Field 2 is the service charge; a two-field reply such as "1~ok" throws
                        // on the index and servCharge stays "0".
                        try {
                            servCharge = sArr[2];
                        }catch (Exception e){}
                        String sOrderSummary = sService + "~" +  sOperator + "~" + sMobileNo + "~" + sAmount + "~" + opproduct + "~" + servCharge;
                        Log.e("sOrderSummary Login",sOrderSummary);
                        SharedPreferences.Editor editor = pref.edit();
                        // Clearing first removes any promo keys from an earlier order, because new
                        // ones are written only when this reply carries them.
                        editor.clear();
                        editor.apply();
                        editor.putString("order", sOrderSummary);
                        if(sArr.length > 5){
                            editor.putString("promoCode", promocode);
                            editor.putString("promoAmt", promoamt);
                            editor.putString("promoMsg", promomsg);
                        }

                        editor.apply();

                        Intent intent = new Intent(lgnContext, OrderSummaryActivity.class);
                        startActivity(intent);

                        toast = Toast.makeText(lgnContext, sWelcome, duration);
                        toast.show();
                        finish();
                    } else if (sArr[0].equalsIgnoreCase(getResources().getString(R.string.Session_Code))) {
                        CustomDialog cdd = new CustomDialog(sMsg, LoginActivity.this, true, false);
                        cdd.show();
                    }
                }
            }
                else {
                    // In login mode a two-field reply with "0" shows the server message; a
                    // two-field reply with another code changes nothing and sMsg keeps its earlier
                    // value.
                    if (sArr.length == 2) {
                        if (sArr[0].equals("0")) {
                            // login failed, show the server message
                            sMsg = sArr[1];
                            lblMsg.setText(sMsg);
                            lblMsg.setVisibility(View.VISIBLE);

                        }

                    } else if (sArr.length > 2) {
                        // if user authorized
                        // getting auth parameter response and setting in shared preference
                        lblMsg.setText("");
                        lblMsg.setVisibility(View.GONE);
                        // Any reply with three or more fields is taken as success without checking
                        // field 0: field 1 is the customer id and field 2 the session id.
                        CustomerId = sArr[1];
                        SessionId = sArr[2];
                        // a customer with no first name answers "1~cid~sid~", whose empty field split drops
                        String CName = sArr.length > 3 ? sArr[3] : "";
                        // MyAuth keeps the ids, email, name and device details for later screens.
                        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("sid", SessionId);
                        edit.putString("cid", CustomerId);
                        edit.putString("email", sEmail);
                        edit.putString("cname", CName);
                        edit.putString("ipaddress", ipaddress);
                        edit.putString("deviceinfo", DeviceInfo);
                        edit.putString("identifier", identifier);
                        edit.apply();
                        // creating user session
                        session.createUserLoginSession(sEmail);
                        // The name field picks the greeting, giving "Welcome Name !" or "Welcome
                        // User !" when the name is empty.
                        String s = "";
                        if (CName.equals("")) {
                            s = "User !";
                        } else {
                            s = CName + " !";
                        }

                        sMsg = "Welcome " + s;
                    }


                    // if user is successfully logged in continue with the pending flow
                    if (sMsg.contains("Welcome")) {

                        // Kept for the toast that appears when this screen is left.
                        sWelcome = sMsg;

                        // checking isFromNav bundle value to check whether user logged in showing position page
                        // or not, if not call chkservice page or make user remain on showing position
                        Bundle bundle = getIntent().getExtras();
                        // With no extras the stored order is resumed in the else branch below.
                        if (bundle != null) {
                            String value = bundle.getString("isFromNav");
                            // A missing isFromNav or a value of "1" only reports the login back to
                            // the caller; a "from" extra of "for" also saves isLoggedIn in MyAuth.
                            if (value == null || value.equalsIgnoreCase("1")) {
                                Log.e("isLoggedIn", "isLoggedIn from here");
                                String from = bundle.getString("from");
                                if(from!=null && from.equalsIgnoreCase("for")){
                                    SharedPreferences pref = getApplicationContext().getSharedPreferences("MyAuth", Context.MODE_PRIVATE);
                                    pref.edit().putBoolean("isLoggedIn", true).apply();
                                }
                                intentt.putExtra("isLoggedIn", true);
                                // The result code is 1, not Activity.RESULT_OK, so the caller must
                                // check for 1.
                                setResult(1,intentt);
                                Toast.makeText(lgnContext, sWelcome, duration).show();
                                finish();

                            } else { // if user not logged in on showing position page call checkservice
                                // Set before either handler runs, so the CheckService reply that
                                // comes back to this class is read as a service check.
                                isCheckService = true;
                                // reading values from shared preferences
                                SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                    String sOrder;
                                    // Missing extras leave bu, pc and strcity null, and a null
                                    // concatenated into a payload becomes the text "null".
                                    bu = bundle.getString("bu");
                                    pc = bundle.getString("pc");
                                    strcity = bundle.getString("strCity");
                                    // The stored order layout is service, operator, mobile number,
                                    // amount, product and optionally a service charge; at least
                                    // five fields are needed here.
                                    sOrder = pref.getString("order", "");
                                    String[] sArray = sOrder.split("~");
                                    service = sArray[0];
                                    operator=sArray[1];
                                    mobileno=sArray[2];
                                    amount=sArray[3];
                                    Log.e(" TEVOservice123", amount);
                                    opproduct=sArray[4];
                                    Log.e("operator123", operator);
                                    Log.e("opproduct123", opproduct);
                                    String sMobile = getResources().getString(R.string.Mobile);
                                    String sBillPay = getResources().getString(R.string.BillPay);
                                    String sDth = getResources().getString(R.string.Dth);

                                    // Maps the stored service name against the resource names to
                                    // serv 1 to 6; Mobile, DTH and Bill Pay become fixed labels,
                                    // and if no name matches, serv keeps its earlier value and
                                    // service the stored name.
                                    if (sArray[0].equalsIgnoreCase(sMobile)) {
                                        service = "Mobile";
                                        serv = 1;
                                    } else if (sArray[0].equalsIgnoreCase(sDth)) {
                                        service = "Dth";
                                        serv = 2;
                                    } else if (sArray[0].equalsIgnoreCase(sBillPay)) {
                                        service = "Bill Pay";
                                        serv = 3;
                                    }else if (sArray[0].equalsIgnoreCase(sElectricity)) {
                                        service = getResources().getString(R.string.electric);
                                        serv = 4;
                                    }else if (sArray[0].equalsIgnoreCase(sGas)) {
                                        service = getResources().getString(R.string.gas);
                                        serv = 5;
                                    }else if (sArray[0].equalsIgnoreCase(sLandline)) {
                                        service = getResources().getString(R.string.landline_bill);
                                        serv = 6;
                                    }
                                    // if selected service is mms/recharge or dth service make server call as normal
                                    if (service.equalsIgnoreCase("Mobile") || service.equalsIgnoreCase("Dth") || service.equalsIgnoreCase("Bill Pay")) {

                                        // forming data string to call mms/dth service
                                        ToEncrypt = CustomerId + "~" + SessionId + "~" + version
                                                + "~" + serv + "~" + amount + "~" + mobileno + "~" + operator  + "~" +opproduct ;

                                        // The payload just built has eight fields: customer id,
                                        // session id, version, serv, amount, mobile number,
                                        // operator and product, for example
                                        // "C1~S1~2.0~1~100~5550001~OpA~P1".
                                        Log.e("In Mobile1 Handler", amount);
                                        mobile_dth_handler();

                                    }
                                    if (service.equalsIgnoreCase(sElectricity)||service.equalsIgnoreCase(sGas)||service.equalsIgnoreCase(sLandline)) {
                                        // forming data string to call electricity service
                                        Log.e("In Electric_Gas Handler", amount);
                                        // Same first six fields as the mobile payload, then
                                        // product and the service name, so the CheckService reply
                                        // goes through HttpAsyncTask_ele_chk and on to the order
                                        // number.
                                        ToEncrypt = CustomerId + "~" + SessionId + "~" + version
                                                + "~" + serv + "~" + amount + "~" + mobileno + "~" + opproduct +"~" +service;

                                        Log.e("In Electric_Gas Handler", opproduct);
                                        electricity_handler();

                                    }
                                }
                            } else {
                                // no extras passed, continue with check service for the stored order
                                isCheckService = true;
                                // An empty stored order splits into a single field, so reading
                                // sArray[1] throws; a saved order must exist before this screen is
                                // opened without extras.
                                SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                String sOrder = pref.getString("order", "");
                                Log.e("***************sOrder", "" + sOrder.length());
                                String[] sArray = sOrder.split("~");
                                service = sArray[0];
                                operator=sArray[1];
                                mobileno=sArray[2];
                                amount=sArray[3];
                                Log.e("service456", amount);
                                opproduct=sArray[4];
                                Log.e("operator456", operator);
                                Log.e("opproduct456", opproduct);
                                String sMobile = getResources().getString(R.string.Mobile);
                                String sBillPay = getResources().getString(R.string.BillPay);
                                String sDth = getResources().getString(R.string.Dth);

                                // Unlike the branch with extras, services 4 to 6 get fixed labels
                                // here, so the electricity check below runs only if those labels
                                // equal the resource names, ignoring case.
                                if (sArray[0].equalsIgnoreCase(sMobile)) {
                                    service = "Mobile";
                                    serv = 1;
                                } else if (sArray[0].equalsIgnoreCase(sDth)) {
                                    service = "Dth";
                                    serv = 2;
                                } else if (sArray[0].equalsIgnoreCase(sBillPay)) {
                                    service = "Bill Pay";
                                    serv = 3;
                                }else if (sArray[0].equalsIgnoreCase(sElectricity)) {
                                    service = "Electricity Payment";
                                    serv = 4;
                                }else if (sArray[0].equalsIgnoreCase(sGas)) {
                                    service = "Gas Payment";
                                    serv = 5;
                                }else if (sArray[0].equalsIgnoreCase(sLandline)) {
                                    service = "LandlinePayment";
                                    serv = 6;
                                }
                                // if selected service is mms/recharge or dth service make server call as normal
                                if (service.equalsIgnoreCase("Mobile") || service.equalsIgnoreCase("Dth") || service.equalsIgnoreCase("Bill Pay")) {

                                    // forming data string to call mms/dth service
                                    ToEncrypt = CustomerId + "~" + SessionId + "~" + version
                                            + "~" + serv + "~" + amount + "~" + mobileno + "~" + operator  + "~" +opproduct ;

                                    // Same eight-field payload as the branch with extras; the
                                    // reply returns to this class in check-service mode.
                                    Log.e("In Mobile Handler", amount);
                                    mobile_dth_handler();

                                }
                                // The payload ends with the product and service label, and
                                // electricity_handler routes the reply to HttpAsyncTask_ele_chk.
                                if (service.equalsIgnoreCase(sElectricity)||service.equalsIgnoreCase(sGas)||service.equalsIgnoreCase(sLandline)) {
                                    // forming data string to call electricity service
                                    ToEncrypt = CustomerId + "~" + SessionId + "~" + version
                                            + "~" + serv + "~" + amount + "~" + mobileno + "~" + opproduct +"~" +service;

                                    Log.e("In Electricity Handler", amount);
                                    electricity_handler();

                                }
                            }
                    }
                }
            }

    }

}
