/*
 * Shows one trip package passed in through intent extras and lets the user buy it. onCreate fills
 * an InAppTripProduct from the extras and fetches the package's trips over a REST call; the result
 * reaches packHandler, which calls setupPackage to fill the views, start a thumbnail download and
 * wire the purchase button. Free packages are saved and registered directly through
 * SQLitePurchaseManager, while paid ones go through InAppManager, whose broadcasts arrive through
 * a receiver registered in onResume and unregistered in onPause. Both purchase paths pass this
 * activity as the listener for registrationSuccessful or registrationFailed, and a success syncs
 * purchases and redraws the package.
 */
package com.welvavex.outdoors.backpacker.android;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.fragments.TripProductListFragment;
import com.welvavex.mobile.android.inapp.InAppBroadcastReceiver;
import com.welvavex.mobile.android.inapp.InAppManager;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.android.inapp.VerifiedTransaction;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.outdoors.gpsapp.restapi.GetInAppTripProductsForTripPack;

import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

public class PackageViewActivity extends BackpackerBaseActivity implements SQLitePurchaseManager.OnRegisterListener {
	private InAppManager inAppManager;
	private InAppBroadcastReceiver intentReceiver;
	private InAppTripProduct tripPackage;
	/**
	 * Empty until the REST call succeeds and replaces it; setupPackage hands whatever list it
	 * holds to the trip list fragment.
	 */
	private Vector<InAppTripProduct> tripProducts = new Vector<InAppTripProduct>();
	/**
	 * Set only by the billing-supported broadcast, so a tap on a paid package before that answer
	 * arrives shows the market-unavailable toast.
	 */
	private boolean purchaseAvailable = false;
	private Handler thumbnailHandler;
	/**
	 * Written by the download thread and read on the main thread by thumbnailHandler after the
	 * thread posts its empty message.
	 */
	private Drawable packThumbnail;
	private final int PACK_READY = 0, ERROR = 1;
	/**
	 * Built once per instance from the configured server; setupPackage appends the media id and a
	 * size, e.g. id 42 gives "...mediaObjectID=42&size=Size120x120".
	 */
	private final String THUMBNAIL_URL = "http://" + ConfigurationManager.serverUrl.get() + "/DrawMediaObjectData.aspx?mediaObjectID=";
	/**
	 * Chooses between the package's real SKU and the fixed test SKU when a paid purchase is
	 * requested.
	 */
	private boolean isProduction;
	/**
	 * Volatile because it is set from the dialog's cancel callback and read inside packHandler.
	 */
	private volatile boolean cancelled;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.welvavex.mobile.android.R.layout.package_view);
		
		// indexOf returns -1 when "vdev" is absent, so any server URL without that text counts as
		// production.
		isProduction = ConfigurationManager.serverUrl.get().indexOf("vdev") == -1;

		// show loading message
		showProgressDialog(com.welvavex.mobile.android.R.string.loading, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// After a cancel, a PACK_READY that arrives later is ignored instead of filling
				// the views of a finishing activity.
				cancelled = true;
				
				PackageViewActivity.this.finish();
			}
		});
		
		// handles the result of downloading the trips in the package
		Handler packHandler = new Handler() {
			// The Handler is created on the main thread in onCreate, so messages sent from the
			// REST callbacks are handled on the UI thread.
			public void handleMessage(Message msg) {
				// Only PACK_READY checks cancelled; an ERROR still shows its alert, and both cases
				// dismiss the progress dialog at the end.
				if (msg.what == PACK_READY && !cancelled) {
					setupPackage();
				}
				else if (msg.what == ERROR) {
					String errorMsg;
					
					// A WelvavexException supplies its own message; any other exception, or a null
					// obj, falls back to the generic unexpected-error string.
					if (msg.obj != null && msg.obj instanceof WelvavexException) {
						errorMsg = ((WelvavexException)msg.obj).getMessage();
					}
					else {
						errorMsg = getString(com.welvavex.mobile.android.R.string.errorUnexpected);
					}
					
					try {
						new AlertDialog.Builder(PackageViewActivity.this)
							.setTitle("Error")
							.setMessage(errorMsg)
							.setPositiveButton(com.welvavex.mobile.android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									PackageViewActivity.this.finish();
								}
							})
							.show();
					}catch(Exception e) {
						// failures to show the alert are ignored
					}				
				}
				
				dismissProgressDialog();
			}
		};
		
		thumbnailHandler = new Handler() {
			public void handleMessage(Message msg) {
				// The image view is looked up when the message arrives, and the null check skips
				// the update if the layout has no packImg.
				ImageView packImg = (ImageView)findViewById(com.welvavex.mobile.android.R.id.packImg);
				
				if (packImg != null) {
					packImg.setImageDrawable(packThumbnail);
				}
			}
		}; 
		
		inAppManager = ((BackpackerApplication)getApplication()).getInAppManager();
		tripPackage = new InAppTripProduct();
		
		// tripPackage gets populated with the data from the extras we've been given
		Bundle extras = getIntent().getExtras();
		// Bundle getters return 0 for missing int or double keys and null for missing strings, so
		// a missing packageMediaId reads as 0, not the -1 that setupPackage treats as "no image".
		tripPackage.setProductId(extras.getInt("productId"));
		tripPackage.setName(extras.getString("packageName"));
		tripPackage.setDescription(extras.getString("packageDescription"));
		tripPackage.setProductSku(extras.getString("packageSku"));
		tripPackage.setProductType(extras.getString("packageType"));
		tripPackage.setTripCount(extras.getInt("packageTripCount"));
		tripPackage.setMediaObjectId(extras.getInt("packageMediaId"));
		tripPackage.setUsdPrice(extras.getDouble("packagePrice"));
		tripPackage.setTag1(extras.getString("packageTag1"));
		tripPackage.setTag2(extras.getString("packageTag2"));
		tripPackage.setTag3(extras.getString("packageTag3"));
		
		// call the method to populate the list of trips that are in this package
		GetInAppTripProductsForTripPack getProducts = new GetInAppTripProductsForTripPack(new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(final RestAPIMethod successfulMethod) {
				// The list is replaced before PACK_READY is posted, so setupPackage reads the
				// fetched trips.
				tripProducts = ((GetInAppTripProductsForTripPack)successfulMethod).getProducts();
				
				// products loaded successfully, send a message so that the UI can be updated
				packHandler.sendEmptyMessage(PACK_READY);
			}

			@Override
			public void onRestAPIMethodCallFailure(final RestAPIMethod failedMethod, final Exception e) {
				// products were unable to load.
				Message msg = new Message();
				// The exception rides in msg.obj so packHandler can choose the message to show.
				msg.what = ERROR;
				msg.obj = e;
				packHandler.sendMessage(msg);
			}
		}, tripPackage.getProductId());
		
		getProducts.execute(true);
		
    }
	
	public void onResume() {
		super.onResume();
		// A new receiver is created and registered on every resume, matching the unregister in
		// onPause, and billing support is checked again each time.
		setupInAppReceiver();
	}
	
	public void onPause() {
		super.onPause();
		
		unregisterReceiver(intentReceiver);
	}
	
	// makes the various UI elements reflect the information retrieved from the package selected
	private void setupPackage() {
		TextView packName = (TextView)findViewById(com.welvavex.mobile.android.R.id.packName);
		ImageView groupIcon = (ImageView)findViewById(com.welvavex.mobile.android.R.id.groupIcon);
		TextView packDesc = (TextView)findViewById(com.welvavex.mobile.android.R.id.packDesc);
		TextView packHikes = (TextView)findViewById(com.welvavex.mobile.android.R.id.packHikes);
		LinearLayout featureList = (LinearLayout)findViewById(com.welvavex.mobile.android.R.id.featureList);
		Button packPurchase = (Button)findViewById(com.welvavex.mobile.android.R.id.packPurchase);
		// The button starts hidden and is shown only below when the package is not yet purchased,
		// so a redraw after a successful purchase leaves it hidden.
		packPurchase.setVisibility(View.GONE);

		// show the thumbnail for the item, retrieved via a URL
		if (tripPackage.getMediaObjectId() != -1) {
			// The network read runs off the main thread; each call of setupPackage starts a new
			// download.
			new Thread() {
				public void run() {
					final String url = THUMBNAIL_URL + tripPackage.getMediaObjectId() + "&size=" + "Size120x120";
					
					// try-with-resources closes the stream whether decoding succeeds or throws.
					try (InputStream in = new URL(url).openStream()) {
						packThumbnail = Drawable.createFromStream(in, null);
						thumbnailHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		if (tripPackage.getName() != null) {
			packName.setText(tripPackage.getName().toUpperCase());
		}
		
		if (tripPackage.isBackpacker()) {
			groupIcon.setVisibility(View.VISIBLE);
		}
		
		// The next line appends ": ", the trip count and " hikes" to the localized total label,
		// e.g. 12 trips gives "<total>: 12 hikes".
		packDesc.setText(tripPackage.getDescription());
		
		// fetch the translated string
		packHikes.setText(getString(com.welvavex.mobile.android.R.string.total) + ": " + tripPackage.getTripCount() + " hikes");
		
		SQLitePurchaseManager purchaseManager = ((BackpackerApplication)getBaseApplication()).getPurchaseManager();
		
		// Ownership is checked per product id and current user id, so another user on the same
		// device still sees the button.
		if (!purchaseManager.isPurchased(tripPackage.getProductId(), ConfigurationManager.userId.get())) {
			packPurchase.setVisibility(View.VISIBLE);
	
			// the button shows the USD price, or "free"
			if (tripPackage.isFree()) {
				packPurchase.setText(getString(com.welvavex.mobile.android.R.string.free));
			}
			else {
				// Price is always formatted as US currency, e.g. 4.99 gives "$4.99", whatever the
				// device locale.
				packPurchase.setText(NumberFormat.getCurrencyInstance(Locale.US).format(tripPackage.getUsdPrice()));
			}
			
			packPurchase.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					// Checks run in order: a paid package without billing support stops at the
					// toast before login is checked, while free packages skip the billing check.
					if (!tripPackage.isFree() && !purchaseAvailable) {
						showToast(com.welvavex.mobile.android.R.string.error_market_unavailable);
					}
					else if (!getBaseApplication().getLoginManager().isUserLoggedIn()) {
						promptLoginRegister();	
					}
					else if (tripPackage.isFree()) {
						// free packages skip the in app manager; save and register the purchase directly
						showProgressDialog(com.welvavex.mobile.android.R.string.loading);
						
						// The purchase is saved locally before it is registered on the server; the
						// server result comes back to registrationSuccessful or
						// registrationFailed.
						long userId = ConfigurationManager.userId.get();
						SQLitePurchaseManager purchaseManager = ((BackpackerApplication)getBaseApplication()).getPurchaseManager();
						purchaseManager.savePurchase(userId, 0L, -1L, tripPackage.getProductId());
						purchaseManager.registerPurchaseOnServer(userId, tripPackage.getProductId(), "", "", PackageViewActivity.this, -1L);
					}
					else {
						// The outcome is not returned here; it arrives later through the listeners
						// set on intentReceiver in setupInAppReceiver.
						try {
							// non-production servers use the test SKU
							inAppManager.requestPurchase(isProduction ? tripPackage.getProductSku() : "android.test.purchased", tripPackage.getProductId());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
		
		// Clearing first keeps repeated setupPackage calls, such as the one after a purchase, from
		// stacking duplicate tag rows.
		featureList.removeAllViews();
		
		TextView feature = new TextView(this);
		feature.setTextAppearance(this, com.welvavex.mobile.android.R.style.TripPackageSubtext);
		feature.setText("+ " + tripPackage.getTag1());
		featureList.addView(feature);
		
		feature = new TextView(this);
		feature.setTextAppearance(this, com.welvavex.mobile.android.R.style.TripPackageSubtext);
		feature.setText("+ " + tripPackage.getTag2());
		featureList.addView(feature);
		
		feature = new TextView(this);
		feature.setTextAppearance(this, com.welvavex.mobile.android.R.style.TripPackageSubtext);
		feature.setText("+ " + tripPackage.getTag3());
		featureList.addView(feature);
		
		// setup the trip listing fragment
		TripProductListFragment listFragment = (TripProductListFragment)getSupportFragmentManager().findFragmentById(com.welvavex.mobile.android.R.id.trip_list);
		
		// The trip list is filled only when the layout actually holds the trip_list fragment.
		if (listFragment != null) {
			listFragment.setTripList(tripProducts);
			listFragment.setupList();
		}
	}
	
	// set up the listener for any intents that were broadcasted by the in app manager
	private void setupInAppReceiver() {
		intentReceiver = new InAppBroadcastReceiver();
		
		intentReceiver.setInAppSupportedListener(new InAppManager.OnInAppSupportedListener() {
			@Override
			public void onInAppSupported(boolean supported) {
				// Stores the answer to checkBillingSupported for the purchase button's click
				// handler.
				purchaseAvailable = supported;
			}
		});
		
		intentReceiver.setPurchaseListener(new InAppManager.OnPurchaseListener() {
			@Override
			public void onFetchingPurchaseInfo() {
			}

			@Override
			public void onInitiatePurchase(final PendingIntent pendingIntent) {
				try {
					// launch the activity that the user needs to fulfill the order
					startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onUserCanceled(final String productSku) {
				
			}

			@Override
			public void onPurchaseCanceled(final VerifiedTransaction verifiedPurchase) {
				
			}

			@Override
			public void onPurchaseRefunded(final VerifiedTransaction verifiedPurchase) {
				
			}

			@Override
			public void onPurchaseVerified(final VerifiedTransaction verifiedPurchase, final String jsonData, final String signature) {
				showProgressDialog(com.welvavex.mobile.android.R.string.loading);
				
				OutdoorsApplication app = (OutdoorsApplication)getApplication();
				SQLitePurchaseManager purchaseManager = app.getPurchaseManager();
				
				// A SKU of 0 on the verified transaction is replaced by this package's product id
				// before registration.
				if (verifiedPurchase.welvavexSKU == 0) {
					verifiedPurchase.welvavexSKU = tripPackage.getProductId();
				}
				
				purchaseManager.registerPurchase(ConfigurationManager.userId.get(), verifiedPurchase, jsonData, signature, PackageViewActivity.this);
			}
		});
		
		intentReceiver.setErrorListener(new InAppManager.OnAPIErrorListener() {
			@Override
			public void onAPIError(final String errorMessage) {
			}
		});
		
		// Registering before checkBillingSupported puts the receiver in place when the
		// billing-support answer is broadcast.
		intentReceiver.registerInAppReceiver(this);
		
		inAppManager.checkBillingSupported();
	}

	@Override
	public void registrationSuccessful() {
		// A successful registration first syncs purchases, then redraws the package so the buy
		// button disappears; both callbacks switch to the UI thread because they may arrive on
		// another thread.
		getOutdoorsApplication().syncPurchases(new SuccessFailListener() {
			@Override
			public void success(Object successfulItem) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
						
						setupPackage();
					}});
			}

			@Override
			public void failure(Object failureItem, String errorString) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
					}});
			}
		});
	}

	@Override
	public void registrationFailed(final String errorMessage) {			
		// Posted to the UI thread because the purchase manager may report failure from a
		// background thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
				
				showToast(errorMessage);
			}});	
	}
}
