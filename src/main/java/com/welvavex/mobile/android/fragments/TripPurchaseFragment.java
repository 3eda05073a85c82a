/*
 * Shows one in-app product (its type, price and trip) and buys it. The setters must run before
 * onCreateView, which writes productType and usdPrice into the views and starts loading the
 * product's trip from the server. A tap does one of three things: it prompts a login, it registers
 * a free product on the server directly, or it asks InAppManager for a store purchase. The store's
 * answer comes back through the InAppBroadcastReceiver that is registered in onResume and removed
 * in onPause, and that answer is then registered on the server too. When registration succeeds,
 * the purchase is saved locally and the PurchaseListener is told.
 */
package com.welvavex.mobile.android.fragments;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.app.PendingIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.InAppBroadcastReceiver;
import com.welvavex.mobile.android.inapp.InAppManager;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.android.inapp.VerifiedTransaction;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.backpacker.android.BackpackerApplication;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.restapi.GetInAppProductContent;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * Shows one in-app product (its trip and price) and buys it.
 */
public class TripPurchaseFragment extends Fragment implements SQLitePurchaseManager.OnRegisterListener {

	public interface PurchaseListener {
		void onPurchase(int productId);
	}

	/**
	 * Optional. When it is null, a successful purchase is only saved, with no callback.
	 */
	private PurchaseListener purchaseListener;
	private int productId;
	private String productType;
	private String productSku;
	private double usdPrice;
	private InAppBroadcastReceiver intentReceiver;
	private TextView nameView;
	private TextView descView;

	public void setPurchaseListener(PurchaseListener purchaseListener) {
		this.purchaseListener = purchaseListener;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public void setProductSku(String productSku) {
		this.productSku = productSku;
	}

	public void setUsdPrice(double usdPrice) {
		this.usdPrice = usdPrice;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.trip_purchase_fragment, container, false);
		nameView = (TextView)view.findViewById(R.id.purchaseName);
		descView = (TextView)view.findViewById(R.id.purchaseDesc);
		((TextView)view.findViewById(R.id.purchaseType)).setText(productType);

		Button purchaseButton = (Button)view.findViewById(R.id.purchaseButton);
		// A price of 0 shows the free label. Any other price is formatted as US currency, so 4.99
		// shows as "$4.99".
		purchaseButton.setText(usdPrice == 0 ? getString(R.string.free) : NumberFormat.getCurrencyInstance(Locale.US).format(usdPrice));
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				purchase();
			}
		});

		loadProduct();
		return view;
	}

	// shows the trip that the product holds
	private void loadProduct() {
		new GetInAppProductContent(new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(final RestAPIMethod successfulMethod) {
				Vector content = ((GetInAppProductContent)successfulMethod).getProductContent();
				// Only the first element is used, and only when it is a Trip. Empty content or
				// another type leaves the name and description blank, with no message.
				if (content.size() > 0 && content.firstElement() instanceof Trip) {
					final Trip trip = (Trip)content.firstElement();
					// View changes go through the local runOnUiThread, which drops them if the
					// fragment has left its activity by the time the answer arrives.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							nameView.setText(trip.getName());
							descView.setText(trip.getSummary());
						}
					});
				}
			}

			@Override
			public void onRestAPIMethodCallFailure(final RestAPIMethod failedMethod, final Exception e) {
				// The failure reaches the user as a short toast with the exception's message.
				showMessage(e.getMessage());
			}
		}, productId).execute(true);
	}

	private void purchase() {
		long userId = ConfigurationManager.userId.get();
		BackpackerApplication app = (BackpackerApplication)getActivity().getApplication();

		// A user who is not logged in is only prompted, and nothing is bought or registered.
		if (!app.getLoginManager().isUserLoggedIn()) {
			((WelvavexBaseActivity)getActivity()).promptLoginRegister();
		}
		else if (usdPrice == 0) {
			// free products are registered without the store
			app.getPurchaseManager().registerPurchaseOnServer(userId, productId, "", "", this, -1L);
		}
		else {
			try {
				// The store's answer does not come back from this call. It arrives as a broadcast
				// that the receiver set up in onResume hands to onPurchaseVerified and the other
				// callbacks.
				app.getInAppManager().requestPurchase(productSku, productId);
			} catch (RemoteException e) {
				showMessage(e.getMessage());
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh receiver is made on each resume. It is paired with the unregisterReceiver call
		// in onPause, so a purchase answer is only handled while the fragment is resumed.
		intentReceiver = new InAppBroadcastReceiver();
		intentReceiver.setPurchaseListener(new InAppManager.OnPurchaseListener() {
			@Override
			public void onFetchingPurchaseInfo() {
			}

			@Override
			public void onInitiatePurchase(PendingIntent pendingIntent) {
			}

			@Override
			public void onUserCanceled(String productSku) {
			}

			@Override
			public void onPurchaseCanceled(VerifiedTransaction verifiedPurchase) {
			}

			@Override
			public void onPurchaseRefunded(VerifiedTransaction verifiedPurchase) {
			}

			@Override
			public void onPurchaseVerified(VerifiedTransaction verifiedPurchase, String jsonData, String signature) {
				// 0 means the store did not pass back the product id, so this fragment's productId
				// is used for the server registration instead.
				if (verifiedPurchase.welvavexSKU == 0) {
					verifiedPurchase.welvavexSKU = productId;
				}
				((BackpackerApplication)getActivity().getApplication()).getPurchaseManager()
					.registerPurchaseOnServer(ConfigurationManager.userId.get(), verifiedPurchase.welvavexSKU, jsonData, signature, TripPurchaseFragment.this, -1L);
			}
		});
		intentReceiver.registerInAppReceiver(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes the registration made in onResume, so broadcasts stop reaching a paused screen.
		getActivity().unregisterReceiver(intentReceiver);
	}

	@Override
	public void registrationSuccessful() {
		// Server registration can report back off the UI thread, so the save and the listener call
		// are posted to it. The save uses this fragment's productId and the current time.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// the purchase is kept locally only once the server has accepted it
				((BackpackerApplication)getActivity().getApplication()).getPurchaseManager()
					.savePurchase(ConfigurationManager.userId.get(), System.currentTimeMillis(), -1L, productId);
				if (purchaseListener != null) {
					purchaseListener.onPurchase(productId);
				}
			}
		});
	}

	@Override
	public void registrationFailed(String errorMessage) {
		// The server's error text is shown as a toast. Nothing is saved locally in this case.
		showMessage(errorMessage);
	}

	private void showMessage(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void runOnUiThread(Runnable runnable) {
		// getActivity() returns null once the fragment is detached. In that case the runnable is
		// silently dropped rather than run.
		if (getActivity() != null) {
			getActivity().runOnUiThread(runnable);
		}
	}
}
