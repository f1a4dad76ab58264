/*
 * Binds a list of order records, each a map of string fields, to rows of an Android list view, one
 * row per map. getView fills each row's text from fixed map keys, shows a promo line unless the
 * promo code reads "empty", and shows a service charge only for Bill Pay orders with a positive
 * charge. Each row's repeat button restarts MainActivity in a cleared task with the order's
 * details, and its query button opens SupportActivity with the order number; both then finish the
 * hosting screen, so the context must be an Activity.
 */
package com.welrilix.transact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrilix.R;
import com.welrilix.dashboard.MainActivity;
import com.welrilix.navigation.SupportActivity;
import com.welrilix.utilites.Const_ID;

import java.util.ArrayList;
import java.util.HashMap;

public class MyOrdersListAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so getCount and getItem always read the caller's current
     * list.
     */
    ArrayList<HashMap<String, String>> list;
    Context context;
    /**
     * Overwritten on every getView call, so these hold only the last row bound; the click handlers
     * read from their own row's map instead.
     */
    String billingUnit, processingCycle;

    /**
     * The context must be an Activity, since both click handlers cast it and call finish; it also
     * supplies the currency string resource.
     */
    public MyOrdersListAdapter(ArrayList<HashMap<String, String>> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an order if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when there is none to reuse, which is why every view below is set
        // on every call rather than only on creation.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.orders_list_item, parent, false);
        }

        final HashMap<String, String> dataModel = list.get(position);

        TextView lblDate = (TextView) convertView.findViewById(R.id.lblDate);
        lblDate.setText(dataModel.get("date"));

        TextView lblService = (TextView) convertView.findViewById(R.id.lblService);
        lblService.setText(dataModel.get("service"));

        TextView lblOrderNo = (TextView) convertView.findViewById(R.id.lblOrderNo);
        lblOrderNo.setText(dataModel.get("orderno"));

        TextView lblOperator = (TextView) convertView.findViewById(R.id.lblOperator);
        lblOperator.setText(dataModel.get("operator"));

        TextView lblStatus = (TextView) convertView.findViewById(R.id.lblStatus);
        lblStatus.setText(dataModel.get("status"));

        TextView lblMobileNo = (TextView) convertView.findViewById(R.id.lblMobileNo);
        lblMobileNo.setText(dataModel.get("mobileno"));

        TextView lblAmount = (TextView) convertView.findViewById(R.id.lblAmount);
        lblAmount.setText(dataModel.get("amount"));

        RelativeLayout lyPromo = (RelativeLayout)convertView.findViewById(R.id.lyPromo);
        String PromoCode = dataModel.get("promocode");
        String PromoAmount = dataModel.get("promoamount");
        String PayAmount = dataModel.get("payamount");
        billingUnit = dataModel.get("billingunit");
        processingCycle = dataModel.get("processingcycle");


        // Shown first and hidden afterwards, so a reused row that earlier hid its promo line shows
        // it again when needed.
        lyPromo.setVisibility(View.VISIBLE);
        TextView txtPromoCode = (TextView)convertView.findViewById(R.id.txtPromoCode);
        txtPromoCode.setText(PromoCode);
        TextView lblPromoAmount = (TextView)convertView.findViewById(R.id.lblPromoAmount);
        TextView lblPromoAmount1 = (TextView)convertView.findViewById(R.id.lblPromoAmount1);
        // With payamount "90" and promoamount "10" the two labels read "90 + " and "10".
        lblPromoAmount.setText("" +PayAmount+ " + ");
        lblPromoAmount1.setText("" +PromoAmount);
        // The match ignores case and surrounding spaces, so " Empty " also hides the line. A row
        // with no "promocode" key throws NullPointerException here.
        if (PromoCode.trim().equalsIgnoreCase("empty")){
            lyPromo.setVisibility(View.GONE);
        }

        RelativeLayout lyServCharge = (RelativeLayout)convertView.findViewById(R.id.lyServCharge);
        TextView servChargeAmt = (TextView)convertView.findViewById(R.id.servChargeAmt);
        // Only "Bill Pay" orders, matched ignoring case and spaces, can show a service charge. The
        // row is hidden first so a reused row does not keep an earlier order's charge.
        lyServCharge.setVisibility(View.GONE);
        if (dataModel.get("service").trim().equalsIgnoreCase("Bill Pay")){
            // Double.compare greater than zero means a strictly positive charge. Zero or negative
            // leaves the row hidden. A non-numeric "servcharge" throws NumberFormatException
            // from parseDouble.
            int retVal = Double.compare(Double.parseDouble(dataModel.get("servcharge")),0.0);
            if (retVal > 0){
                lyServCharge.setVisibility(View.VISIBLE);
                // Shows the Rs string resource, a space, then the raw servcharge text rather than
                // the parsed number.
                servChargeAmt.setText(context.getResources().getString(R.string.Rs) + " " +dataModel.get("servcharge"));
            }
        }

        Button btnRepeat = (Button) convertView.findViewById(R.id.btnRepeat);
        Button btnQuery = (Button) convertView.findViewById(R.id.btnQuery);

        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MainActivity.class);
                // NEW_TASK with CLEAR_TASK discards the existing task, so MainActivity becomes the
                // only screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("Flag", true);
                // This static flag is set before the launch so it is already true when
                // MainActivity starts.
                Const_ID.backFlag = true;
                intent.putExtra("service", dataModel.get("service"));
                intent.putExtra("mobileno", dataModel.get("mobileno"));
                intent.putExtra("amount", dataModel.get("amount"));
                intent.putExtra("operator", dataModel.get("operator"));
                intent.putExtra("billingunit", dataModel.get("billingunit"));
                // The extra is keyed "processingCycle" in camel case while the map key is
                // lowercase; the receiver must read the camel-case name.
                intent.putExtra("processingCycle", dataModel.get("processingcycle"));
                context.startActivity(intent);
                ((Activity) context).finish();
            }
        });

        btnQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started with no flags, so SupportActivity opens on the current task before this
                // screen finishes.
                Intent intent = new Intent(context, SupportActivity.class);
                intent.putExtra("Flag", true);
                intent.putExtra("orderno", dataModel.get("orderno"));
                context.startActivity(intent);
                ((Activity) context).finish();
            }
        });

        return convertView;
    }

}
