package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar of the map cache zoom screen, inflated from its layout; the screen draws the value
 * into the thumb.
 */
public class CustomSeekBar extends SeekBar {

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
