package com.welvavex.outdoors.backpacker.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.stubs.billing.MarketBillingService;
import com.welvavex.stubs.server.StubServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripPurchaseActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        MarketBillingService.paidForTests = false;
        server.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void paidPurchaseOpensTheTripAndCloses() throws Exception {
        server = StubServer.start();
        ConfigurationManager.userId.set(7L);
        MarketBillingService.paidForTests = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripPurchaseActivity.class)
                .putExtra("productId", 201).putExtra("productType", "Trip")
                .putExtra("productSku", "trip_half_dome").putExtra("usdPrice", 1.99);
        final TripPurchaseActivity activity = Robolectric.buildActivity(TripPurchaseActivity.class, intent).setup().get();
        final TextView name = (TextView) activity.findViewById(R.id.purchaseName);
        waitFor(() -> "Half Dome".equals(name.getText().toString()));
        TextView buy = (TextView) activity.findViewById(R.id.purchaseButton);
        assertEquals("$1.99", buy.getText().toString());

        buy.performClick();
        waitFor(() -> activity.isFinishing());
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(201, details.getIntExtra("productId", -1));
        assertTrue(((BackpackerApplication) activity.getApplication()).getPurchaseManager().isPurchased(201, 7L));
        synchronized (server) {
            assertEquals(201, server.purchases.get(0).productId);
        }
    }
}
