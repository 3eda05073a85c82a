package com.welvavex.mobile.android.widgets;

/**
 * One action of a PopupActionBar: an icon, an optional label and what a tap does.
 */
public class ActionBarItem {

	/**
	 * What a tap on the item does; it gets the bar the item sits in.
	 */
	public interface ItemAction {
		void action(PopupActionBar actionBar);
	}

	private final int iconRes;
	private final String label;
	private final ItemAction action;

	/**
	 * @param iconRes drawable of the icon
	 * @param label text under the icon, or null for the icon alone
	 * @param action what a tap does
	 */
	public ActionBarItem(int iconRes, String label, ItemAction action) {
		this.iconRes = iconRes;
		this.label = label;
		this.action = action;
	}

	public int getIconRes() {
		return iconRes;
	}

	public String getLabel() {
		return label;
	}

	public ItemAction getAction() {
		return action;
	}
}
