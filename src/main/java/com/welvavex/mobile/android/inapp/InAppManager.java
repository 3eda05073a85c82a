package com.welvavex.mobile.android.inapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.welvavex.stubs.billing.MarketBillingService;

/**
 * Talks to the store's billing service and broadcasts its answers; an InAppBroadcastReceiver
 * registered by the screen hands them to its listeners.
 */
public class InAppManager {
	public static final String ACTION_BILLING_SUPPORTED = "com.welvavex.mobile.android.inapp.BILLING_SUPPORTED";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.welvavex.mobile.android.inapp.PURCHASE_STATE_CHANGED";
	public static final String EXTRA_SUPPORTED = "supported";
	public static final String EXTRA_TRANSACTION = "transaction";
	public static final String EXTRA_JSON_DATA = "jsonData";
	public static final String EXTRA_SIGNATURE = "signature";

	public interface OnInAppSupportedListener {
		void onInAppSupported(boolean supported);
	}

	public interface OnPurchaseListener {
		void onFetchingPurchaseInfo();

		void onInitiatePurchase(PendingIntent pendingIntent);

		void onUserCanceled(String productSku);

		void onPurchaseCanceled(VerifiedTransaction verifiedPurchase);

		void onPurchaseRefunded(VerifiedTransaction verifiedPurchase);

		void onPurchaseVerified(VerifiedTransaction verifiedPurchase, String jsonData, String signature);
	}

	public interface OnAPIErrorListener {
		void onAPIError(String errorMessage);
	}

	private final Context context;

	public InAppManager(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The answer arrives as an OnInAppSupportedListener call through the receiver. */
	public void checkBillingSupported() {
		Intent intent = new Intent(ACTION_BILLING_SUPPORTED);
		intent.putExtra(EXTRA_SUPPORTED, MarketBillingService.checkBillingSupported());
		send(intent);
	}

	/** Asks the store for productSku; the store's answer arrives as an OnPurchaseListener call through the receiver. */
	public void requestPurchase(String productSku, int productId) throws RemoteException {
		MarketBillingService.PurchaseAnswer answer = MarketBillingService.requestPurchase(productSku, productId);

		Intent intent = new Intent(ACTION_PURCHASE_STATE_CHANGED);
		intent.putExtra(EXTRA_TRANSACTION, answer.transaction);
		intent.putExtra(EXTRA_JSON_DATA, answer.signedData);
		intent.putExtra(EXTRA_SIGNATURE, answer.signature);
		send(intent);
	}

	private void send(Intent intent) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
