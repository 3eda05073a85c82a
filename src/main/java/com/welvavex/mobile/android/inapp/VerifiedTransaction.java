package com.welvavex.mobile.android.inapp;

import java.io.Serializable;

/**
 * One purchase as the store reports it, after its data has been checked.
 */
public class VerifiedTransaction implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int PURCHASED = 0, CANCELED = 1, REFUNDED = 2;

	public String orderId;
	/** The store's product id (sku). */
	public String productId;
	public long purchaseTime;
	public int purchaseState;
	/** Our own product id; 0 when the store did not pass it back. */
	public int welvavexSKU;
}
