/*
 * Tests the trip pack screen against a stub server that is started before each test and stopped
 * after it. open() builds the intent from the stub catalog's product when one exists, so the
 * screen starts with the same fields the server holds, then waits until the pack name is filled
 * in. An id missing from the catalog passes only productId and does not wait. The tests cover the
 * displayed pack, a free pack registered on the server for the logged-in user, and a paid pack the
 * store does not confirm. They also cover the login prompt when no user is set and the error
 * dialog for an unknown pack.
 */
package com.welvavex.outdoors.backpacker.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.stubs.server.ServerCatalog;
import com.welvavex.stubs.server.StubServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PackageViewActivityTest {
    private StubServer server;
    private PackageViewActivity activity;

    @Before
    public void setUp() {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and idling the main looper each pass so posted UI work
     * runs. It then asserts once more, so a timeout fails with the condition still false.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private void open(int packId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PackageViewActivity.class).putExtra("productId", packId);
        // Null for ids the catalog lacks, such as 999, which leaves the intent with productId
        // only.
        ServerCatalog.Product pack = server.catalog.products.get(packId);
        if (pack != null) {
            intent.putExtra("packageName", pack.name).putExtra("packageDescription", pack.description)
                    .putExtra("packageSku", pack.sku).putExtra("packageTripCount", pack.contains.size())
                    .putExtra("packageMediaId", pack.mediaId).putExtra("packagePrice", pack.price)
                    .putExtra("packageTag1", pack.tag1).putExtra("packageTag2", pack.tag2).putExtra("packageTag3", pack.tag3);
        }
        activity = Robolectric.buildActivity(PackageViewActivity.class, intent).setup().get();
        if (pack != null) {
            // The wait happens only when extras were given. An unknown pack is checked through its
            // error dialog instead.
            waitFor(() -> text(R.id.packName).length() > 0);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View purchaseButton() {
        return activity.findViewById(R.id.packPurchase);
    }

    @Test
    public void showsThePack() throws Exception {
        open(101);
        assertEquals("HIGH SIERRA CLASSICS", text(R.id.packName));
        assertEquals(server.catalog.products.get(101).description, text(R.id.packDesc));
        // The 3 here matches the three trip rows checked below. It is prefixed by the localized
        // "total" string.
        assertEquals(activity.getString(R.string.total) + ": 3 hikes", text(R.id.packHikes));
        assertEquals("$4.99", text(R.id.packPurchase));
        ViewGroup features = (ViewGroup) activity.findViewById(R.id.featureList);
        assertEquals("+ Three classic Sierra hikes", ((TextView) features.getChildAt(0)).getText().toString());
        assertEquals(3, features.getChildCount());
        // the support library wraps the fragment's own view
        ViewGroup trips = (ViewGroup) ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.trip_list).getView()).getChildAt(0);
        assertEquals(3, trips.getChildCount());
        assertEquals("Half Dome", ((TextView) trips.getChildAt(0).findViewById(R.id.tripName)).getText().toString());
        // The pack image loads after the text, so only its eventual drawable is checked.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.packImg)).getDrawable() != null);
    }

    @Test
    public void freePackIsSavedAndRegistered() throws Exception {
        ConfigurationManager.userId.set(7L);
        open(102);
        assertEquals(activity.getString(R.string.free), text(R.id.packPurchase));
        purchaseButton().performClick();
        // The test treats the hidden purchase button as the sign that saving finished, then reads
        // the server's purchase list under its monitor.
        waitFor(() -> purchaseButton().getVisibility() == View.GONE);
        synchronized (server) {
            assertEquals(1, server.purchases.size());
            assertEquals(102, server.purchases.get(0).productId);
            assertEquals(7L, server.purchases.get(0).userId);
        }
    }

    @Test
    public void paidPackIsNotBoughtWhenTheStoreAnswersUnpaid() throws Exception {
        ConfigurationManager.userId.set(7L);
        open(101);
        purchaseButton().performClick();
        // There is no condition to wait on, since nothing should change. Idling, sleeping 100 ms
        // and idling again gives any asynchronous reply time to land before the checks. Those
        // checks are that the button stays visible, no toast appeared and nothing was recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, purchaseButton().getVisibility());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(server.purchases.isEmpty());
        assertFalse(((BackpackerApplication) activity.getApplication()).getPurchaseManager().isPurchased(101, 7L));
    }

    @Test
    public void notLoggedInPromptsLoginOrRegister() throws Exception {
        // No userId is set in this test before the click.
        open(102);
        purchaseButton().performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertTrue(server.purchases.isEmpty());
    }

    @Test
    public void failingServerShowsItsErrorAndCloses() throws Exception {
        open(999);
        // Pack 999 is not in the catalog. The test waits for the dialog showing the server's error
        // text, then checks that the dialog's positive button finishes the screen.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The trip pack was not found.", shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
