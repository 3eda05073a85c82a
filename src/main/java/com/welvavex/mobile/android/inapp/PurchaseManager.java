package com.welvavex.mobile.android.inapp;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.config.ConfigurationManager;

/**
 * Feature access from the purchases stored for the current user.
 */
public abstract class PurchaseManager {
	/*
	 * Product ids as the server's product data gives them: 1001 "ProUpgrade" (video, the NAD27 datum and the
	 * map cache tool) and 1002 "MapCaching" (the map cache tool alone). So pro access is 1001, and map caching
	 * is 1002 or 1001.
	 */
	public static final int PRO_PRODUCT_ID = 1001;
	public static final int MAP_CACHING_PRODUCT_ID = 1002;

	/** The application's purchase manager. */
	public static PurchaseManager getInstance() {
		return ((OutdoorsApplication)Application.getPlatformProvider().getContext()).getPurchaseManager();
	}

	public abstract boolean isPurchased(int productId, long userId);

	public boolean hasProFeatureAccess() {
		return isPurchased(PRO_PRODUCT_ID, ConfigurationManager.userId.get());
	}

	public boolean isMapCachingAvailable() {
		long userId = ConfigurationManager.userId.get();
		return isPurchased(MAP_CACHING_PRODUCT_ID, userId) || isPurchased(PRO_PRODUCT_ID, userId);
	}
}
