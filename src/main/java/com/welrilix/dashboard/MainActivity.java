/*
 * Hosts the app's screens in the R.id.main container, together with a navigation panel that the
 * action-bar home button opens and closes. On first creation it chooses the starting fragment from
 * the service named in the intent extras and falls back to Dashboard. A panel item hides the
 * panel, then opens an activity or swaps in DataCard. Back closes the panel first, then returns
 * from a service screen to the dashboard, and otherwise does the default.
 */
package com.welrilix.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrilix.R;
import com.welrilix.navigation.LoginActivity;
import com.welrilix.navigation.MyOrdersActivity;
import com.welrilix.navigation.ProfileActivity;
import com.welrilix.navigation.SupportActivity;
import com.welrilix.navigation.TermsActivity;
import com.welrilix.utilites.Const_ID;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Context used for the action-bar drawable and for every Intent started from the panel.
     */
    Context mainContext = this;
    // The navigation panel; the fragments ignore their clicks while it is visible.
    public static RelativeLayout relativeLayout;
    /**
     * Request code passed when login is opened from the panel.
     */
    private static final int LOGIN_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Drawable d = ContextCompat.getDrawable(mainContext, R.mipmap.action);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setBackgroundDrawable(d);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setLogo(R.mipmap.logo_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Assigned on every creation, so the static field points at the newest activity's panel.
        // The panel starts hidden.
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        relativeLayout.setVisibility(View.GONE);

        TextView navLogin = (TextView) findViewById(R.id.navLogin);
        TextView navProfile = (TextView) findViewById(R.id.navProfile);
        TextView navOrders = (TextView) findViewById(R.id.navOrders);
        TextView navSupport = (TextView) findViewById(R.id.navSupport);
        TextView navTerms = (TextView) findViewById(R.id.navTerms);
        TextView navDataCard = (TextView) findViewById(R.id.navDataCard);
        navLogin.setOnClickListener(this);
        navProfile.setOnClickListener(this);
        navOrders.setOnClickListener(this);
        navSupport.setOnClickListener(this);
        navTerms.setOnClickListener(this);
        navDataCard.setOnClickListener(this);

        // On recreation the fragment manager restores the previous screen, so the starting
        // fragment is chosen only on first creation.
        if (savedInstanceState == null) {
            Fragment fragment = new Dashboard();
            // Login and the orders list come back here with the order's service; its screen
            // then reads the same extras to fill itself in.
            Bundle extras = getIntent().getExtras();
            // Either Flag or pageFlag leads to a service screen; an unknown or missing service
            // keeps Dashboard.
            if (extras != null && (extras.getBoolean("Flag") || extras.getBoolean("pageFlag"))) {
                String service = extras.getString("service");
                // Calling equalsIgnoreCase on the literal keeps a null service from throwing; null
                // just matches nothing.
                if ("Mobile".equalsIgnoreCase(service)) {
                    fragment = new MobileFragment();
                } else if ("Bill Pay".equalsIgnoreCase(service)) {
                    fragment = new Mobile_bill_pay();
                } else if ("Dth".equalsIgnoreCase(service)) {
                    fragment = new DthFragment();
                } else if (getResources().getString(R.string.electric).equalsIgnoreCase(service)
                        || "Electricity Bill Pay".equalsIgnoreCase(service)) {
                    fragment = new Electricity();
                } else if (getResources().getString(R.string.gas).equalsIgnoreCase(service)
                        || "Gas Bill Pay".equalsIgnoreCase(service)) {
                    fragment = new Gas();
                } else if (getResources().getString(R.string.landline_bill).equalsIgnoreCase(service)
                        || "Landline Bill Pay".equalsIgnoreCase(service)) {
                    fragment = new Landline();
                }
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main, fragment);
            ft.commit();
        }
    }

    @Override
    public void onClick(View v) {
        // The panel is hidden before any item acts, so it never stays open over the next screen.
        relativeLayout.setVisibility(View.GONE);
        switch (v.getId()) {
            case R.id.navLogin:
                Intent login = new Intent(mainContext, LoginActivity.class);
                // "1" marks login as opened from the panel; DthFragment sends "0" when it opens
                // login.
                login.putExtra("isFromNav", "1");
                startActivityForResult(login, LOGIN_REQUEST);
                break;
            case R.id.navProfile:
                startActivity(new Intent(mainContext, ProfileActivity.class));
                break;
            case R.id.navOrders:
                startActivity(new Intent(mainContext, MyOrdersActivity.class));
                break;
            case R.id.navSupport:
                startActivity(new Intent(mainContext, SupportActivity.class));
                break;
            case R.id.navTerms:
                Intent terms = new Intent(mainContext, TermsActivity.class);
                terms.putExtra("url", getResources().getString(R.string.TermsUrl));
                terms.putExtra("from", "nav");
                startActivity(terms);
                break;
            case R.id.navDataCard:
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.main, new DataCard());
                // DataCard keeps no name in MyBackPref, so Back pops it off the stack instead.
                ft.addToBackStack("datacard");
                ft.commit();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button only toggles the panel; it never navigates.
                if (relativeLayout.getVisibility() == View.VISIBLE)
                    relativeLayout.setVisibility(View.GONE);
                else
                    relativeLayout.setVisibility(View.VISIBLE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The service screens write their name under "fragment"; the dashboard writes "dash".
        SharedPreferences sp = getSharedPreferences("MyBackPref", Context.MODE_PRIVATE);
        // Checks run in order: an open panel is closed first, and no other back step happens on
        // that press.
        if (relativeLayout.getVisibility() == View.VISIBLE) {
            relativeLayout.setVisibility(View.GONE);
        } else if (!sp.getString("fragment", "dash").equalsIgnoreCase("dash")) {
            // as the screens' back menu does
            Const_ID.backFlag = false;
            FragmentManager frg_mgr = getSupportFragmentManager();
            // Popping with a null name and INCLUSIVE clears the whole back stack, such as a
            // DataCard entry, before Dashboard replaces the screen.
            frg_mgr.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction ft = frg_mgr.beginTransaction();
            ft.replace(R.id.main, new Dashboard());
            ft.commit();
        } else {
            // When the last recorded screen is "dash" (or none is recorded), back does its default
            // and finishes the activity.
            super.onBackPressed();
        }
    }
}
