// Stands in for the store's in-app billing service (the Android Market billing service) that InAppManager
// talks to. It reports billing as supported and answers every purchase request unpaid: the purchase comes
// back cancelled.
// The store signs its purchase data with its private key; this stand-in has none and gives a SHA-256
// digest of the data in the signature's place.
package com.welvavex.stubs.billing;

import android.util.Base64;

import com.welvavex.mobile.android.inapp.VerifiedTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MarketBillingService {
	private static int orderCount = 0;

	/** The store's answer to a purchase request: the purchase, its data as JSON and the data's signature. */
	public static final class PurchaseAnswer {
		public final VerifiedTransaction transaction;
		public final String signedData;
		public final String signature;

		PurchaseAnswer(VerifiedTransaction transaction, String signedData, String signature) {
			this.transaction = transaction;
			this.signedData = signedData;
			this.signature = signature;
		}
	}

	public static boolean checkBillingSupported() {
		return true;
	}

	/** Answers a purchase request for the store product sku; productId comes back as the developer payload. */
	public static synchronized PurchaseAnswer requestPurchase(String sku, int productId) {
		VerifiedTransaction transaction = new VerifiedTransaction();
		transaction.orderId = "stub-order-" + (++orderCount);
		transaction.productId = sku;
		transaction.purchaseTime = System.currentTimeMillis();
		transaction.welvavexSKU = productId;
		transaction.purchaseState = VerifiedTransaction.CANCELED;

		try {
			String signedData = new JSONObject()
				.put("orderId", transaction.orderId)
				.put("productId", transaction.productId)
				.put("purchaseTime", transaction.purchaseTime)
				.put("purchaseState", transaction.purchaseState)
				.put("developerPayload", Integer.toString(productId))
				.toString();
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(signedData.getBytes(StandardCharsets.UTF_8));
			return new PurchaseAnswer(transaction, signedData, Base64.encodeToString(digest, Base64.NO_WRAP));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
