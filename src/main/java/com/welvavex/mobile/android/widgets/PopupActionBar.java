/*
 * Builds a popup window around a horizontal row of item views. addActionItem appends a vertical
 * icon-and-label view for each item, and a click on it runs the item's action with this bar, so
 * the action can call dismiss. show drops the window down under the anchor it is given; the
 * constructor's view only supplies the context.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

/**
 * A quick-action bar that pops up under a view: a row of ActionBarItems, each running its action
 * with this bar when tapped.
 */
public class PopupActionBar {
	private final Context context;
	private final LinearLayout itemRow;
	private final PopupWindow window;

	public PopupActionBar(View anchor) {
		context = anchor.getContext();
		itemRow = new LinearLayout(context);
		itemRow.setOrientation(LinearLayout.HORIZONTAL);
		// The focusable flag lets the popup take touch and key events while it is shown.
		window = new PopupWindow(itemRow, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// a background lets a tap outside the bar close it
		window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.util_bar_background));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionBarItem item) {
		LinearLayout itemView = new LinearLayout(context);
		itemView.setOrientation(LinearLayout.VERTICAL);
		itemView.setGravity(Gravity.CENTER_HORIZONTAL);
		// 8 dp of padding, so at density 2.0 this is 16 pixels on each side.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		itemView.setPadding(padding, padding, padding, padding);

		ImageView icon = new ImageView(context);
		icon.setImageResource(item.getIconRes());
		itemView.addView(icon);
		if (item.getLabel() != null) {
			TextView label = new TextView(context);
			label.setText(item.getLabel());
			label.setTextColor(Color.WHITE);
			itemView.addView(label);
		}
		itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				item.getAction().action(PopupActionBar.this);
			}
		});
		// Items appear left to right in the order they are added.
		itemRow.addView(itemView);
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
