/*
 * Shows a full-screen splash and, on first run, reports device details to a server before opening
 * the dashboard. onCreate reads the stored isNotified flag. When it is unset, onCreate may ask for
 * phone-state access; firstTimecaller then builds a tilde-joined record, masks it with CryptoUtil
 * and starts HttpAsyncTask, which fetches and unmasks the reply into strResponse. onPostExecute
 * sets isNotified only for an accepted reply, so a failed report is tried again on the next
 * launch. A denied permission closes the splash; the other paths end by scheduling closeWindow on
 * originalTimer after DelayTime.
 */
package com.welrilix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.welrilix.dashboard.MainActivity;
import com.welrilix.utilites.CryptoProps;
import com.welrilix.utilites.CryptoUtil;
import com.welrilix.utilites.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {
    /**
     * The activity itself, used as the context for closeWindow's Intent and for the telephony
     * lookup.
     */
    Context splContext = this;
    /**
     * Either the telephony device ID, or ANDROID_ID when that is null or empty; it is the second
     * field of the reported record.
     */
    String identifier = "";
    /**
     * The full request URL is built by firstTimecaller and read later by HttpAsyncTask on its
     * worker thread.
     */
    String url = "";
    /**
     * Written in doInBackground and split in onPostExecute; it holds either the unmasked reply or
     * a "104~" error string.
     */
    String strResponse = "";
    String ExtSeparator = "";
    String BaseUrl = "";
    String sErrorOccurred = "";
    String sChkInternet = "";
    String sRequestError = "";
    /**
     * Milliseconds, used as both the connect timeout and the read timeout.
     */
    int ReqTimeout;
    /**
     * Milliseconds that Timer.schedule waits before running closeWindow.
     */
    int DelayTime;


    /**
     * Runs on the Timer's background thread, not the UI thread; it opens the dashboard and closes
     * the splash so Back cannot return here, then cancels the Timer so that its thread ends.
     */
    private TimerTask closeWindow = new TimerTask() {
        @Override
        public void run() {
            Intent intentMain = new Intent(splContext, MainActivity.class);
            startActivity(intentMain);
            finish();
            originalTimer.cancel();
        }
    };

    /**
     * A TimerTask can be scheduled only once, and a second schedule call throws
     * IllegalStateException; each path here schedules closeWindow a single time.
     */
    private Timer originalTimer = new Timer();

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this prompt.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.actvity_splash);

        ExtSeparator = getResources().getString(R.string.ExtSeparator);
        BaseUrl = getResources().getString(R.string.BaseUrl);

        sErrorOccurred = getResources().getString(R.string.ErrorOccurred);
        sChkInternet = getResources().getString(R.string.InternetConnectionLost);
        sRequestError = getResources().getString(R.string.request_error);
        // Integer.parseInt throws NumberFormatException unless the resource is a plain integer,
        // which would stop onCreate.
        ReqTimeout = Integer.parseInt(getResources().getString(R.string.SplashTimeout));
        DelayTime = Integer.parseInt(getResources().getString(R.string.SplashDelay));

        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyDwnld", Context.MODE_PRIVATE);
        // isNotified becomes true only after the server accepts a report, so every launch takes
        // the first-run branch until then.
        boolean isNotified = pref.getBoolean("isNotified", false);
        if(!isNotified) {
            // we need to check access permission for android M on first time run only
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasReadPhoneStatePermission = checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
                if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                    // The prompt is asynchronous: the flow resumes in onRequestPermissionsResult,
                    // and nothing is scheduled here, so the splash stays up until the user
                    // answers.
                    requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE},
                            REQUEST_CODE_ASK_PERMISSIONS);
                }
                else {
                    firstTimecaller();
                }
            }
            else{
                firstTimecaller();
            }
        }
        else{
            originalTimer.schedule(closeWindow, DelayTime);
        }
    }

    /**
     * Gathers device data and masks it, then either sends it or, when offline, goes straight to
     * the timed close.
     */
    public void firstTimecaller(){
        String phoneno = "";

        //collect Data
        TelephonyManager tm = (TelephonyManager) splContext.getSystemService(splContext.TELEPHONY_SERVICE);
        if (tm != null) {
            // Both calls depend on READ_PHONE_STATE; a null phone number is concatenated into the
            // record as the text "null".
            phoneno = tm.getLine1Number();
            identifier = tm.getDeviceId();
        }
        if (identifier == null || identifier.length() == 0) {
            identifier = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        String version = "";
        // If the package lookup fails, version stays empty and the record starts with "~".
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The OS release string, e.g. "6.0"; the device model is in osModel.
        String release = android.os.Build.VERSION.RELEASE;
        int SdkInt = Build.VERSION.SDK_INT;
        String board = Build.BOARD;
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String manufacturer = Build.MANUFACTURER;
        String osModel = Build.MODEL;
        //data ready
        String ToEncrypt = version + "~" + identifier + "~" + release + "~" + SdkInt + "~" + board + "~" + brand + "~" +
                device + "~" + manufacturer + "~" + osModel + "~" + phoneno;

        Log.e("DownloadNotify data", ToEncrypt);

        //Encrypt Data
        CryptoProps objCryptoProps = new CryptoProps();
        // The record has ten fields joined by "~" in a fixed order, from version to phoneno; a "~"
        // inside any field would shift all later fields for the server.
        objCryptoProps.setRawData(ToEncrypt);
        String Encrypted = CryptoUtil.MaskData(objCryptoProps);

        // Key is read only after MaskData has run and is appended after ExtSeparator, so the
        // masked data and its key travel together in the single q parameter.
        Encrypted = Encrypted + ExtSeparator + objCryptoProps.Key;

        url = BaseUrl + "DownloadNotify.ashx?q=" + Encrypted;
        // When offline, the report is skipped without setting isNotified, so it is tried again on
        // a later launch.
        if (Utility.hasConnection((ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {

            new HttpAsyncTask().execute();
        } else {
            originalTimer.schedule(closeWindow, DelayTime);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty grantResults counts as a denial; a denial finishes the splash without
                // scheduling closeWindow, so the dashboard does not open.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    firstTimecaller();
                } else {
                    Toast.makeText(this, "Phone state permission denied", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The empty body disables Back while the splash is showing.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Runs the GET on a worker thread and leaves the outcome in strResponse rather than in the
     * return value; onPostExecute then runs on the UI thread.
     */
    private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            InputStream in = null;

            try {
                // Only spaces are percent-encoded; the rest of url is used exactly as built.
                URL url_connect = new URL(url.replace(" ", "%20"));
                URLConnection urlConn = url_connect.openConnection();
                // Schemes that do not give an HttpURLConnection throw here and are caught below as
                // a request error.
                if (urlConn instanceof HttpURLConnection) {
                    HttpURLConnection httpConn = (HttpURLConnection) urlConn;
                    httpConn.setAllowUserInteraction(false);
                    httpConn.setInstanceFollowRedirects(true);
                    httpConn.setRequestMethod("GET");
                    // The timeout applies separately to connecting and to each read; a timeout
                    // throws and becomes the 104 error.
                    httpConn.setConnectTimeout(ReqTimeout);
                    httpConn.setReadTimeout(ReqTimeout);

                    // Every status except 200, including other 2xx codes, becomes "104~" plus
                    // sRequestError.
                    int response = httpConn.getResponseCode();
                    if (response == HttpURLConnection.HTTP_OK) {
                        in = httpConn.getInputStream();
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(in));
                        StringBuilder responseBuilder = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so a multi-line body is joined into one
                        // string before it is unmasked.
                        while ((line = reader.readLine()) != null) {
                            responseBuilder.append(line);
                        }
                        // in is closed again in finally; by the Closeable contract, closing an
                        // already closed stream has no effect.
                        in.close();
                        strResponse = responseBuilder.toString();

                        //Decrypt strResponse String

                        CryptoProps objCryptoProps = new CryptoProps();
                        objCryptoProps.RawDataEncrypted = strResponse;
                        // onPostExecute splits this result on "~" and reads the first field as a
                        // status code.
                        strResponse = CryptoUtil.DeMaskData(objCryptoProps);

                    } else {
                        strResponse = "104~" + sRequestError;

                    }
                } else {
                    throw new IOException("URL is not an Http URL");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including one thrown by DeMaskData, is reported with status 104,
                // which onPostExecute does not count as accepted.
                strResponse = "104~" + sRequestError;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A failure while closing replaces even a successful reply with the 104
                        // error.
                        strResponse = "104~" + sRequestError;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // split returns at least one element, so sArr[0] exists even when the reply is empty.
            String[] sArr = strResponse.split("~");
            // For example, "0~..." and "1~download ok" set the flag, while "1~retry" and "104~..."
            // do not; the "download" match is case-sensitive.
            if (sArr[0].equalsIgnoreCase("0") ||
                    (sArr[0].equalsIgnoreCase("1") && sArr.length > 1 && sArr[1].contains("download"))) {
                SharedPreferences pref = getApplicationContext().getSharedPreferences("MyDwnld", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("isNotified", true);
                editor.apply();
            }
            // The close is scheduled whatever the reply, so a failed report still leads to the
            // dashboard.
            originalTimer.schedule(closeWindow, DelayTime);
        }
    }
}
