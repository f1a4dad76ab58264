/*
 * Shows one message in the custom_dialog layout and, on OK, acts on two flags that the caller
 * fixes at construction. The dialog is dismissed first. A true session flag then ends the stored
 * login and starts LoginActivity, and a true upgrade flag opens the store link. The two checks are
 * independent, so with both flags set both actions run, login first.
 */
package com.welrilix.utilites;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welrilix.R;
import com.welrilix.navigation.LoginActivity;

/**
 * Shows a server message with an OK button. For a lapsed session OK ends the stored login and
 * opens LoginActivity; for a required upgrade it opens the store link.
 */
public class CustomDialog extends Dialog {

    String message;
    Activity activity;
    boolean session;
    boolean upgrade;

    /**
     * The activity serves both as the dialog's context and as the screen that starts the next one.
     */
    public CustomDialog(String message, Activity activity, boolean session, boolean upgrade) {
        super(activity);
        this.message = message;
        this.activity = activity;
        this.session = session;
        this.upgrade = upgrade;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        TextView txtDialogMsg = (TextView) findViewById(R.id.txtDialogMsg);
        Button btnDialogOk = (Button) findViewById(R.id.btnDialogOk);
        txtDialogMsg.setText(message);

        btnDialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // With both flags false, OK only dismisses the dialog.
                if (session) {
                    new UserSessionManager(activity).logoutUser();
                    // isFromNav "1": after the login LoginActivity finishes and this screen is back
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("isFromNav", "1");
                    activity.startActivity(intent);
                }
                if (upgrade) {
                    String playstore_url = activity.getResources().getString(R.string.playstore_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playstore_url));
                    // Without this check startActivity would throw ActivityNotFoundException on a
                    // device with no app for the link; here OK then just closes the dialog.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    }
                }
            }
        });
    }
}
