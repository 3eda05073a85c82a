/*
 * Seeds a StubServer with three purchases for user 7, stores one purchase locally, runs
 * syncPurchases, and checks what the purchase manager reports afterwards. The listener's success
 * releases a latch while failure does nothing, so a failed sync shows up as a five-second timeout.
 */
package com.welvavex.mobile.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.stubs.server.StubServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLitePurchaseManagerTest {

    private static StubServer.ServerPurchase purchase(int productId, long expiration) {
        StubServer.ServerPurchase purchase = new StubServer.ServerPurchase();
        purchase.userId = 7L;
        purchase.productId = productId;
        purchase.expiration = expiration;
        return purchase;
    }

    @Test
    public void syncKeepsTheServersPurchasesAndExpiredOnesDoNotCount() throws Exception {
        StubServer server = StubServer.start();
        // Expirations given to the server are in seconds since the epoch; getExpiration answers in
        // milliseconds.
        long now = System.currentTimeMillis() / 1000L;
        // The server's purchase list is changed only while the server's monitor is held.
        synchronized (server) {
            server.purchases.add(purchase(1, now + 3600));
            server.purchases.add(purchase(1001, now - 60));
            // An expiration of -1 still counts as purchased, as the check on 101 shows.
            server.purchases.add(purchase(101, -1));
        }
        ConfigurationManager.userId.set(7L);
        SQLitePurchaseManager manager = ((OutdoorsApplication) RuntimeEnvironment.getApplication()).getPurchaseManager();
        // This purchase exists only locally; after the sync it is no longer reported, so the sync
        // leaves the server's purchases in place of local ones.
        manager.savePurchase(7L, 0L, -1L, 102);

        final CountDownLatch done = new CountDownLatch(1);
        manager.syncPurchases(7L, new SuccessFailListener() {
            public void success(Object successfulItem) {
                done.countDown();
            }

            public void failure(Object failureItem, String errorString) {
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        server.stop();

        assertFalse(manager.isPurchased(102, 7L));
        assertTrue(manager.isPurchased(101, 7L));
        // Purchases are per user: 101 belongs to user 7 only.
        assertFalse(manager.isPurchased(101, 8L));
        assertTrue(manager.isPurchased(1, 7L));
        // Worked example: with now = 1000000, (now + 3600) * 1000 gives 1003600000 ms.
        assertEquals((now + 3600) * 1000L, manager.getExpiration(1));
        assertFalse(manager.hasProFeatureAccess());
        assertEquals(0L, manager.getExpiration(1002));
    }
}
