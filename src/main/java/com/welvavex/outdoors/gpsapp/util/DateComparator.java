/*
 * Sorts trips ascending by getDate; arguments that are not Trip throw ClassCastException.
 */
package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Comparator;

/**
 * Orders trips by date, oldest first.
 */
public class DateComparator implements Comparator<Object> {

	public int compare(Object trip1, Object trip2) {
		long date1 = ((Trip) trip1).getDate();
		long date2 = ((Trip) trip2).getDate();
		// Compares rather than subtracts, since casting the long difference to int could overflow
		// and flip the sign.
		return date1 < date2 ? -1 : (date1 == date2 ? 0 : 1);
	}
}
