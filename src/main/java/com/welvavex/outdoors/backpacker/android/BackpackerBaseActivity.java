package com.welvavex.outdoors.backpacker.android;

import com.welvavex.mobile.android.WelvavexBaseActivity;

/**
 * Base of the Backpacker screens that set their own content view.
 */
public class BackpackerBaseActivity extends WelvavexBaseActivity {
}
