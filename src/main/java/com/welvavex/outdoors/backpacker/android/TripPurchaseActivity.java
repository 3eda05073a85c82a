package com.welvavex.outdoors.backpacker.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.fragments.TripPurchaseFragment;

/** 
 * Android activity to purchase a trip pack
 * 
 */
public class TripPurchaseActivity extends BackpackerBaseActivity implements TripPurchaseFragment.PurchaseListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the trip details layout for its fragment_container.
		setContentView(R.layout.trip_details);
		
		Bundle extras = getIntent().getExtras();  
		TripPurchaseFragment purchaseFragment = new TripPurchaseFragment(); 
		purchaseFragment.setPurchaseListener(this);
		// Missing keys fall back to 0 or null, since no defaults are given.
		purchaseFragment.setProductId( extras.getInt("productId") );
		purchaseFragment.setProductType(extras.getString("productType"));
		purchaseFragment.setProductSku( extras.getString("productSku"));
		purchaseFragment.setUsdPrice( extras.getDouble("usdPrice") );
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.fragment_container, purchaseFragment);
		fragmentTransaction.commit(); 
	}

	@Override
	public void onPurchase(int productId) {
		
		// user completed purchase so immediately go to the newly purchased trip details
		// do it this way to prevent returning back to the purchase screen
		Intent tripDetails = new Intent(this, TripDetailsActivity.class);
		// Only productId is sent, so TripDetailsActivity reads tripId as 0 and serverId as -1.
		tripDetails.putExtra("productId", productId);
		startActivity(tripDetails);
		finish();
		
	}
}
