/*
 * Routes InAppManager's two broadcast actions to whichever listeners the screen has set.
 * registerInAppReceiver subscribes to both actions. A billing-supported broadcast goes to the
 * supported listener. A purchase-state broadcast goes to one of three purchase-listener calls,
 * chosen by the transaction's state. A listener left unset means that kind of broadcast is
 * ignored.
 */
package com.welvavex.mobile.android.inapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receives the broadcasts of InAppManager and hands them to the screen's listeners.
 */
public class InAppBroadcastReceiver extends BroadcastReceiver {
	private InAppManager.OnInAppSupportedListener inAppSupportedListener;
	private InAppManager.OnPurchaseListener purchaseListener;
	private InAppManager.OnAPIErrorListener errorListener;

	public void setInAppSupportedListener(InAppManager.OnInAppSupportedListener listener) {
		inAppSupportedListener = listener;
	}

	public void setPurchaseListener(InAppManager.OnPurchaseListener listener) {
		purchaseListener = listener;
	}

	public void setErrorListener(InAppManager.OnAPIErrorListener listener) {
		errorListener = listener;
	}

	public void registerInAppReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(InAppManager.ACTION_BILLING_SUPPORTED);
		filter.addAction(InAppManager.ACTION_PURCHASE_STATE_CHANGED);
		// From API 33 on, the receiver is registered as not exported, so broadcasts from other
		// apps cannot reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, filter);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (InAppManager.ACTION_BILLING_SUPPORTED.equals(action)) {
			if (inAppSupportedListener != null) {
				// If the extra is missing, it reads as false, which is treated as billing not
				// supported.
				inAppSupportedListener.onInAppSupported(intent.getBooleanExtra(InAppManager.EXTRA_SUPPORTED, false));
			}
		}
		else if (InAppManager.ACTION_PURCHASE_STATE_CHANGED.equals(action) && purchaseListener != null) {
			VerifiedTransaction transaction = (VerifiedTransaction)intent.getSerializableExtra(InAppManager.EXTRA_TRANSACTION);

			// Only PURCHASED passes along the signed JSON data and signature, which the listener
			// needs for server registration.
			if (transaction.purchaseState == VerifiedTransaction.PURCHASED) {
				purchaseListener.onPurchaseVerified(transaction, intent.getStringExtra(InAppManager.EXTRA_JSON_DATA), intent.getStringExtra(InAppManager.EXTRA_SIGNATURE));
			}
			else if (transaction.purchaseState == VerifiedTransaction.REFUNDED) {
				purchaseListener.onPurchaseRefunded(transaction);
			}
			else {
				purchaseListener.onPurchaseCanceled(transaction);
			}
		}
	}
}
