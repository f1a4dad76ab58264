package com.welrilix.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrilix.R;
import com.welrilix.navigation.TermsActivity;

/**
 * Opens the offers page (R.string.OffersUrl) in TermsActivity; it shows nothing of its own.
 */
public class offers extends Fragment {

    public offers() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = new Intent(getActivity(), TermsActivity.class);
        intent.putExtra("url", getResources().getString(R.string.OffersUrl));
        intent.putExtra("from", "offers");
        startActivity(intent);
        // No view of its own: the container stays empty while TermsActivity shows the page.
        return null;
    }
}
