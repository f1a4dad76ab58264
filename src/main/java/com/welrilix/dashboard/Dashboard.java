/*
 * Builds the home screen in code. Seven tagged buttons are created with this fragment as their
 * shared click listener, and six of them are added to a DashBoardLayout, which becomes the root
 * view. onClick switches on the tag and, unless MainActivity.relativeLayout is visible, replaces
 * the fragment in R.id.main with the matching service screen. Creating the view also sets
 * Const_ID.offer_flag and stores "dash" under "fragment" in the MyBackPref preferences. The
 * options menu adds a share action that sends the Play Store link as plain text, under the same
 * visibility check.
 */
package com.welrilix.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welrilix.R;
import com.welrilix.utilites.Const_ID;

public class Dashboard extends Fragment implements View.OnClickListener{

    String sOffersUrl = "";
    View rootView;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public Dashboard() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The static flag is set to true each time the view is built; this class never resets it.
        Const_ID.offer_flag = true;

        sOffersUrl = getResources().getString(R.string.OffersUrl);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected below are not invoked
        // for this fragment.
        setHasOptionsMenu(true);
        final SharedPreferences sp1 = getActivity().getSharedPreferences("MyBackPref", Context.MODE_PRIVATE);
        // Marks the dashboard as the current screen under the key "fragment"; apply writes in the
        // background.
        sp1.edit().putString("fragment", "dash").apply();
        DashBoardLayout dash = new DashBoardLayout(getActivity());
        Button btn_mobile_rechrg = new Button(getActivity());
        Button btn_mobile_bill = new Button(getActivity());
        Button btn_dth = new Button(getActivity());
        Button btn_elec = new Button(getActivity());
        Button btn_gas = new Button(getActivity());
        Button btn_offer = new Button(getActivity());
        Button btn_landline = new Button(getActivity());

        // These tags are the keys onClick switches on, so changing a tag here means changing its
        // case label as well.
        btn_mobile_rechrg.setTag("mob_rechg");
        btn_mobile_bill.setTag("mob_bill");
        btn_dth.setTag("dth");
        btn_elec.setTag("ele");
        btn_gas.setTag("gas");
        btn_offer.setTag("offer");
        btn_landline.setTag("landline");

        // All the buttons share one listener, and onClick tells them apart only by their tags.
        btn_mobile_rechrg.setOnClickListener(this);
        btn_mobile_bill.setOnClickListener(this);
        btn_elec.setOnClickListener(this);
        btn_dth.setOnClickListener(this);
        btn_gas.setOnClickListener(this);
        btn_offer.setOnClickListener(this);
        btn_landline.setOnClickListener(this);

        btn_mobile_rechrg.setBackgroundResource(R.mipmap.blue_btn_red_bor_mob);
        btn_mobile_bill.setBackgroundResource(R.mipmap.mob_billpay_clip);
        btn_dth.setBackgroundResource(R.mipmap.dth_clip);
        btn_gas.setBackgroundResource(R.mipmap.gas_clip);
        btn_elec.setBackgroundResource(R.mipmap.blue_btn_red_bor_ele);
        btn_offer.setBackgroundResource(R.mipmap.offers_clip);

        btn_landline.setBackgroundResource(R.mipmap.tele_clip);

        // the offers button is set up but not shown
        dash.addView(btn_mobile_rechrg);
        dash.addView(btn_mobile_bill);
        dash.addView(btn_dth);
        dash.addView(btn_elec);
        dash.addView(btn_gas);

        dash.addView(btn_landline);



        // The custom layout is itself the root view, so no XML is inflated and container is not
        // used.
        rootView = dash;
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates home_menu into the activity's menu; home_runa is the item handled below.
        inflater.inflate(R.menu.home_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.home_runa:
                // While MainActivity.relativeLayout is visible the tap does nothing; every case in
                // onClick uses the same guard.
                if (MainActivity.relativeLayout.getVisibility() == View.VISIBLE) {
                } else {
                    String playstore_url = getResources().getString(R.string.playstore_url);
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, playstore_url);
                    // resolveActivity returns null when no app accepts an ACTION_SEND text; the
                    // share is then skipped instead of throwing ActivityNotFoundException.
                    if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                // Items not handled here go to the superclass, and its result is returned.
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onClick(View v) {

        // A String switch compares with equals, so tags must match exactly, case included; an
        // unmatched tag does nothing.
        switch (v.getTag().toString()) {
            case "mob_rechg":
                if (MainActivity.relativeLayout.getVisibility() == View.VISIBLE) {
                } else {
                    MobileFragment mob_frag = new MobileFragment();
                    FragmentManager frg_mgr = getFragmentManager();
                    FragmentTransaction ft = frg_mgr.beginTransaction();
                    // This replace is not added to the back stack, so Back is handled by the
                    // activity instead of returning to the dashboard.
                    ft.replace(R.id.main, mob_frag);
                    // commit is asynchronous and throws IllegalStateException if it is called
                    // after the activity has saved its state.
                    ft.commit();
                }
                break;

            case "mob_bill":
                if (MainActivity.relativeLayout.getVisibility() == View.VISIBLE) {
                } else {
                    Mobile_bill_pay mob_frag_bill = new Mobile_bill_pay();
                    FragmentManager frg_mgr_bill = getFragmentManager();
                    FragmentTransaction ft_bill = frg_mgr_bill.beginTransaction();
                    ft_bill.replace(R.id.main, mob_frag_bill);
                    ft_bill.commit();
                }

                break;

            case "dth":
                if (MainActivity.relativeLayout.getVisibility() == View.VISIBLE) {
                } else {
                    DthFragment dth_frag = new DthFragment();
                    FragmentManager frg_mgr_dth = getFragmentManager();
                    FragmentTransaction ft_dth = frg_mgr_dth.beginTransaction();
                    ft_dth.replace(R.id.main, dth_frag);
                    // Only the dth and ele screens are added to the back stack, so Back pops only
                    // those two to the dashboard.
                    ft_dth.addToBackStack("dth");
                    ft_dth.commit();
                }
                break;

            case "ele":
                if (MainActivity.relativeLayout.getVisibility() == View.VISIBLE) {
                } else {
                    Electricity ele_frag = new Electricity();
                    FragmentManager frg_mgr_ele = getFragmentManager();
                    FragmentTransaction ft_ele = frg_mgr_ele.beginTransaction();
                    ft_ele.replace(R.id.main, ele_frag);
                    ft_ele.addToBackStack("ele");
                    ft_ele.commit();
                }
                break;

            case "gas":
                if (MainActivity.relativeLayout.getVisibility() == View.VISIBLE) {
                } else {
                    Gas gas_frag = new Gas();
                    FragmentManager frg_mgr_gas = getFragmentManager();
                    FragmentTransaction ft_gas = frg_mgr_gas.beginTransaction();
                    ft_gas.replace(R.id.main, gas_frag);
                    // Like the recharge and bill screens, the gas screen replaces the dashboard
                    // without a back-stack entry.
                    ft_gas.commit();
                }
                break;
            case "offer":
                if (MainActivity.relativeLayout.getVisibility() == View.VISIBLE) {
                } else {
                    // The offer case uses the same guard and the same replace, with no back-stack
                    // entry.
                    offers offers_frag = new offers();
                    FragmentManager frg_mgr_offer = getFragmentManager();
                    FragmentTransaction ft_offer = frg_mgr_offer.beginTransaction();
                    ft_offer.replace(R.id.main, offers_frag);
                    ft_offer.commit();
                }
                break;
            case "landline":
                if (MainActivity.relativeLayout.getVisibility() == View.VISIBLE) {
                } else {
                    Landline landline_frag = new Landline();
                    FragmentManager frg_mgr_landline = getFragmentManager();
                    FragmentTransaction ft_landline = frg_mgr_landline.beginTransaction();
                    // The landline screen also replaces the dashboard in R.id.main without a
                    // back-stack entry.
                    ft_landline.replace(R.id.main, landline_frag);
                    ft_landline.commit();
                }
                break;
        }

    }
}
