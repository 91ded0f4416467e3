package com.talvitec.jobpannelcside;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The top bar placed in layouts as the "navigation_bar" fragment. BaseActivity finds its back
 * button, title, right button and badge through getView(); this class only inflates them.
 */
public class NavigationBarFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_bar, container, false);
    }
}
