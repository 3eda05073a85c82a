package com.welvavex.mobile.android.fragment;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.WelvavexFragment;

/**
 * Fragment of the outdoors screens, with hooks for changes of the current trip.
 */
public class OutdoorsFragment extends WelvavexFragment {

    public OutdoorsApplication getOutdoorsApplication() {
        return (OutdoorsApplication) getActivity().getApplication();
    }

    /** The hosting screen. */
    public UtilBarBaseActivity getOutdoorsActivity() {
        return (UtilBarBaseActivity) getActivity();
    }

    /** Called when the current trip changed. */
    public void updatedTrip() {
    }

    /** Called when the points of the current trip changed. */
    public void updatedPOIs() {
    }

    /** Called when recording of a trip started. */
    public void startedTracking() {
    }
}
