/*
 * Shows a web page passed in by the caller and decides where back navigation leads based on the
 * "from" extra. When the URL contains "MApp_Offers.htm", a button is shown that jumps to
 * MainActivity and clears the activities above it. The up arrow and the back key both follow
 * "from": "login" reopens LoginActivity with fixed extras, and "notification" opens MainActivity.
 * Otherwise, back opens MainActivity with clear-top flags and up simply finishes.
 */
package com.welrilix.navigation;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.welrilix.R;
import com.welrilix.dashboard.MainActivity;
import com.welrilix.utilites.Const_ID;

public class TermsActivity extends AppCompatActivity {
    Context wvContext=this;
    WebView webView;
    String url="";
    /**
     * Taken from the "from" extra and may be null. The checks below compare it case-insensitively
     * to "login" and "notification".
     */
    String from="";
    Button divert;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        divert=(Button)findViewById(R.id.divertToMain);
        Drawable d=ContextCompat.getDrawable(wvContext,R.mipmap.action);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setBackgroundDrawable(d);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setLogo(R.mipmap.logo_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With no extras, url stays "", and that empty string is what the WebView is asked to
        // load.
        Bundle extras= getIntent().getExtras();
        if (extras!=null) {
            url = extras.getString("url");
            from=extras.getString("from");
            if(url.contains("MApp_Offers.htm")){
                divert.setVisibility(View.VISIBLE);
            }else{
                divert.setVisibility(View.GONE);
            }
        }

        divert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(wvContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        webView=(WebView)findViewById(R.id.wvTerms);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        // Loads each clicked link in this same WebView. Returning false also lets the WebView
        // carry on with the navigation itself.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (Const_ID.offer_flag==false){
            getMenuInflater().inflate(R.menu.back, menu);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The two ifs are separate, so for "login" the else branch below also calls
                // finish() a second time after LoginActivity is started.
                if(from!=null&&from.equalsIgnoreCase("login")){
                    Intent i=new Intent(wvContext, LoginActivity.class);
                    i.putExtra("isFromNav","1");
                    i.putExtra("from","for");
                    startActivity(i);
                    finish();
                }
                if(from!=null&&from.equalsIgnoreCase("notification")){
                    Intent i=new Intent(wvContext, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                }else {
                    finish();
                }
                break;
            // Goes to MainActivity with CLEAR_TOP and NEW_TASK, whatever the value of from.
            case R.id.back_menu:
                Intent intent = new Intent(wvContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
    @Override
    public void onBackPressed() {
        // The notification case starts MainActivity without flags, while the default case clears
        // the activities above an existing MainActivity.
        if(from!=null&&from.equalsIgnoreCase("login")){
            Intent i=new Intent(wvContext, LoginActivity.class);
            i.putExtra("isFromNav","1");
            i.putExtra("from","for");
            startActivity(i);
            finish();
        }
        else if(from!=null&&from.equalsIgnoreCase("notification")){
            Intent i=new Intent(wvContext, MainActivity.class);
            startActivity(i);
            finish();
        }else{
            Intent intent = new Intent(wvContext, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

    }
}
