package com.welvavex.outdoors.gpsapp;

import java.util.Vector;

/**
 * The sport activities known to the app, in display order.
 */
public class ActivityManager {

	/** Id of the activity that stands for any id not known here. */
	public static final int OTHER_ID = 0;

	private static final Vector<Activity> activities = new Vector<Activity>();
	static {
		activities.addElement(new Activity(1, "Hiking"));
		activities.addElement(new Activity(2, "Backpacking"));
		activities.addElement(new Activity(3, "Trail Running"));
		activities.addElement(new Activity(4, "Mountain Biking"));
		activities.addElement(new Activity(5, "Snowshoeing"));
		activities.addElement(new Activity(6, "Cross-Country Skiing"));
		activities.addElement(new Activity(7, "Paddling"));
		activities.addElement(new Activity(OTHER_ID, "Other"));
	}

	public static Vector<Activity> getActivities() {
		return activities;
	}

	/** The activity with this id, or the "Other" activity for an unknown id. */
	public static Activity getActivityById(int id) {
		Activity other = null;
		for (int i = 0; i < activities.size(); i++) {
			Activity activity = activities.elementAt(i);
			if (activity.getId() == id) {
				return activity;
			}
			if (activity.getId() == OTHER_ID) {
				other = activity;
			}
		}
		return other;
	}
}
