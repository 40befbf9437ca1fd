/*
 * Fragment that shows a prebuilt DynamicLayout as its whole view.
 */
package com.belbelix.androidsdk;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts the interstitial's dynamic layout over the activity's content.
 */
public class InterstitialFragment extends Fragment {

    /**
     * Set only through newInstance and returned as is by onCreateView.
     */
    DynamicLayout layout;

    public static InterstitialFragment newInstance(DynamicLayout layout) {
        InterstitialFragment fragment = new InterstitialFragment();
        fragment.layout = layout;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return layout;
    }
}
