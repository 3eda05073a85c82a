package com.welvavex.mobile.android;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments.
 */
public class WelvavexFragment extends Fragment {

    public WelvavexBaseApplication getBaseApplication() {
        return (WelvavexBaseApplication) getActivity().getApplication();
    }
}
