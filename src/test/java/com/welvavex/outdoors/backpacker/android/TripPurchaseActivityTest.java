/*
 * Tests the purchase screen with the stub server running and user 7 set before each test. open()
 * passes the product id, type "Trip", store SKU and USD price, and waitFor polls the main looper
 * up to 500 passes of 10 ms. The paid test clicks buy, then broadcasts a purchased transaction the
 * way the store would. It expects the screen to open the trip details and close, with the purchase
 * kept both locally and on the server. The refused test buys the pro upgrade, which the server
 * rejects, and checks that nothing is kept.
 */
package com.welvavex.outdoors.backpacker.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.InAppManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.VerifiedTransaction;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpackerle.android.BackpackerLEApplication;
import com.welvavex.stubs.server.StubServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TripPurchaseActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        ConfigurationManager.userId.set(7L);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private static TripPurchaseActivity open(int productId, String sku, double usdPrice) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripPurchaseActivity.class)
                .putExtra("productId", productId).putExtra("productType", "Trip")
                .putExtra("productSku", sku).putExtra("usdPrice", usdPrice);
        return Robolectric.buildActivity(TripPurchaseActivity.class, intent).setup().get();
    }

    @Test
    public void paidPurchaseOpensTheTripAndCloses() throws Exception {
        final TripPurchaseActivity activity = open(201, "trip_half_dome", 1.99);
        final TextView name = (TextView) activity.findViewById(R.id.purchaseName);
        // The product name arrives asynchronously, so the buy button's price text is read only
        // after the name shows.
        waitFor(() -> "Half Dome".equals(name.getText().toString()));
        TextView buy = (TextView) activity.findViewById(R.id.purchaseButton);
        assertEquals("$1.99", buy.getText().toString());
        buy.performClick();

        // the store's paid answer, as its billing service would broadcast it
        VerifiedTransaction paid = new VerifiedTransaction();
        paid.orderId = "order-1";
        paid.productId = "trip_half_dome";
        // The transaction's productId is the store SKU passed to open(), and welvavexSKU is the
        // product id 201 passed there too.
        paid.purchaseState = VerifiedTransaction.PURCHASED;
        paid.welvavexSKU = 201;
        // setPackage limits delivery to this app. The JSON and signature extras travel alongside
        // the transaction object.
        activity.sendBroadcast(new Intent(InAppManager.ACTION_PURCHASE_STATE_CHANGED).setPackage(activity.getPackageName())
                .putExtra(InAppManager.EXTRA_TRANSACTION, paid)
                .putExtra(InAppManager.EXTRA_JSON_DATA, "{\"orderId\":\"order-1\"}")
                .putExtra(InAppManager.EXTRA_SIGNATURE, "c2lnbmVk"));
        waitFor(() -> activity.isFinishing());
        // Before finishing, the screen hands off to trip details with the same product id.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(201, details.getIntExtra("productId", -1));
        assertTrue(((BackpackerApplication) activity.getApplication()).getPurchaseManager().isPurchased(201, 7L));
        synchronized (server) {
            assertEquals(201, server.purchases.get(0).productId);
        }
    }

    @Test
    public void purchaseTheServerRefusesIsNotKept() throws Exception {
        // The pro upgrade at price 0. After the click, the awaited toast text shows the purchase
        // was refused as unsigned.
        TripPurchaseActivity activity = open(PurchaseManager.PRO_PRODUCT_ID, "pro_upgrade", 0);
        activity.findViewById(R.id.purchaseButton).performClick();
        waitFor(() -> "The purchase is not signed.".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the screen stays open and changeDatum still returns false. The
        // server's purchase list, read under its monitor, stays empty.
        assertFalse(activity.isFinishing());
        assertFalse(((BackpackerLEApplication) activity.getApplication()).changeDatum("NAD27", activity));
        synchronized (server) {
            assertTrue(server.purchases.isEmpty());
        }
    }
}
