/*
 * Builds a vertical list in code with one row per product in tripList, and opens
 * TripDetailsActivity for the tapped row's product. A caller sets the list with setTripList and
 * then calls setupList, but only after onCreateView has created listLayout, because setupList
 * draws into it. Changing the list later needs another setupList call, since the rows are built
 * once per call.
 */
package com.welvavex.mobile.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.backpacker.android.TripDetailsActivity;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;

import java.util.Vector;

/**
 * Lists the trips of a trip pack; a trip opens its details.
 */
public class TripProductListFragment extends Fragment {
	/**
	 * Starts empty, so calling setupList before any list is set draws no rows.
	 */
	private Vector<InAppTripProduct> tripList = new Vector<InAppTripProduct>();
	private LinearLayout listLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listLayout = new LinearLayout(getActivity());
		listLayout.setOrientation(LinearLayout.VERTICAL);
		return listLayout;
	}

	public void setTripList(Vector<InAppTripProduct> tripList) {
		this.tripList = tripList;
	}

	public void setupList() {
		// Clears the earlier rows first, so calling setupList again replaces the rows instead of
		// adding them a second time.
		listLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		for (final InAppTripProduct trip : tripList) {
			View row = inflater.inflate(R.layout.list_item_trip_product, null);
			((TextView)row.findViewById(R.id.tripName)).setText(trip.getName());
			((TextView)row.findViewById(R.id.tripStats)).setText(trip.getDescription());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent tripDetails = new Intent(getActivity(), TripDetailsActivity.class);
					// The details screen gets the product under the key "productId".
					tripDetails.putExtra("productId", trip.getProductId());
					startActivity(tripDetails);
				}
			});
			listLayout.addView(row);
		}
	}
}
