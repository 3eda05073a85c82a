/*
 * Tests the trip details screen for local trips, trips held by the stub server and purchased
 * products. Before each test the singletons are reset and a fresh SQLite trip manager is fetched,
 * so trips saved in one test do not carry into the next. trip() builds a trip with one waypoint
 * and one track, and open() starts the screen with a single int extra, then idles the main looper.
 * texts() flattens every text view under the details content into one string for the assertions to
 * search. Tests that use the server start it themselves and stop it in a finally block.
 */
package com.welvavex.outdoors.backpacker.android;

import com.welvavex.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.stubs.server.StubServer;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TripDetailsActivityTest {
    private SQLiteTripManager trips;

    @Before
    public void freshTripManager() throws Exception {
        Singletons.reset();
        // The cast requires getInstance to return the SQLite manager after the reset. The tests
        // use its lookups by server id and product id.
        trips = (SQLiteTripManager) TripManager.getInstance();
    }

    /**
     * Each field set here is checked by its text in the tests: name, summary, trail head,
     * description HTML, waypoint name and track name.
     */
    private static Trip trip(String name) {
        Trip trip = new Trip();
        trip.setName(name);
        trip.setSummary("Five miles of views");
        trip.setTrailHead("Lot B");
        trip.setDescription("<b>Steep</b> climb");
        trip.setActivity(ActivityManager.getActivityById(1));
        PointOfInterest summit = new PointOfInterest();
        summit.setName("Summit");
        summit.setLatitude(37.75);
        summit.setLongitude(-119.53);
        trip.getPoints().addElement(summit);
        Track track = new Track();
        track.setName("Main track");
        trip.getTracks().addElement(track);
        return trip;
    }

    /**
     * key selects the source: "tripId" for a local trip, "serverId" for a server trip, "productId"
     * for a purchased product.
     */
    private static TripDetailsActivity open(String key, int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripDetailsActivity.class).putExtra(key, id);
        TripDetailsActivity activity = Robolectric.buildActivity(TripDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Walks the tree depth-first. Each text view contributes its text plus "|", and other leaves
     * contribute nothing, so a group holding text views "A" and "B" yields "A|B|".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * Polls up to 500 passes of 20 ms for the expected text to appear. It returns the flattened
     * content whether or not the text appeared, leaving the check to the caller.
     */
    private static String waitForTexts(TripDetailsActivity activity, String expected) throws Exception {
        for (int i = 0; i < 500 && !texts(activity.findViewById(R.id.detail_content)).contains(expected); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return texts(activity.findViewById(R.id.detail_content));
    }

    @Test
    public void localTripShowsItsSectionsSetsGotoAndGuideTrip() {
        Trip trip = trip("Ridge Loop");
        trips.saveTrip(trip);
        TripDetailsActivity activity = open("tripId", trip.getId());
        String shown = texts(activity.findViewById(R.id.detail_content));
        // The first part requires name and summary to be adjacent text views. "Steep climb" checks
        // that the description HTML is rendered without its tags.
        for (String part : new String[] { "Ridge Loop|Five miles of views|", "Lot B", "Steep climb", "Summit", "Main track" }) {
            assertTrue(shown, shown.contains(part));
        }

        // The waypoint name's parent is the clickable row. Clicking it opens a popup, which the
        // go-to click must dismiss after setting the waypoint.
        View summitRow = (View) activity.findViewById(R.id.waypointName).getParent();
        summitRow.performClick();
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) bar.getContentView()).getChildAt(1).performClick(); // go to
        assertEquals("Summit", activity.getOutdoorsApplication().gotoWaypoint.getName());
        assertFalse(bar.isShowing());

        // The left button sets this trip as guide trip, turns on the guide overlay preference and
        // starts the map. The right button clears the guide trip again.
        activity.findViewById(R.id.left_button).performClick();
        assertEquals(trip.getId(), activity.getOutdoorsApplication().guideTrip().getId());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.pref_overlay_guide_trip), false));
        assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.right_button).performClick();
        assertNull(activity.getOutdoorsApplication().guideTrip());
    }

    @Test
    public void serverTripIsDownloadedSavedAndThenOfferedLocally() throws Exception {
        StubServer server = StubServer.start();
        try {
            // The trip is marked shared before the screen fetches it by server id.
            StubServer.ServerTrip onServer = server.addTrip(900, trip("Lost Ridge"));
            onServer.shared = true;
            TripDetailsActivity activity = open("serverId", onServer.id);
            assertTrue(waitForTexts(activity, "Lost Ridge").contains("Summit"));
            View save = activity.findViewById(R.id.buttonPurchase);
            assertEquals(View.VISIBLE, save.getVisibility());
            save.performClick();
            // Saving must leave a local trip mapped to the server id.
            assertNotEquals(-1, trips.getTripLocalIdByServerId(onServer.id));

            // Renaming the server copy lets the test tell which copy is shown. After the local
            // copy is chosen, the old name must appear and the save button must be gone.
            onServer.trip.setName("Renamed on server");
            TripDetailsActivity again = open("serverId", onServer.id);
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // use the local copy
            assertTrue(waitForTexts(again, "Lost Ridge").contains("Lost Ridge"));
            assertEquals(View.GONE, again.findViewById(R.id.buttonPurchase).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void guideTripFromSearchShowsItsClearButtonOnReturn() throws Exception {
        StubServer server = StubServer.start();
        try {
            StubServer.ServerTrip onServer = server.addTrip(900, trip("Guide Ridge"));
            onServer.shared = true;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripDetailsActivity.class)
                    .putExtra("tripId", -1).putExtra("serverId", onServer.id);
            ActivityController<TripDetailsActivity> controller = Robolectric.buildActivity(TripDetailsActivity.class, intent).setup();
            TripDetailsActivity activity = controller.get();
            waitForTexts(activity, "Guide Ridge");
            activity.findViewById(R.id.left_button).performClick();
            // After the left button sets the guide trip, this lifecycle cycle leaves and returns
            // to the screen. On return the clear button must show and the set button must be
            // invisible.
            controller.pause().stop().restart().start().resume();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.right_button).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.left_button).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void productWithoutATripShowsAnErrorAndDropsTheLoadingDialog() throws Exception {
        StubServer server = StubServer.start();
        try {
            TripDetailsActivity activity = open("productId", 1001); // the upgrade holds no trip
            // Waits up to 500 passes of 20 ms for any toast. The test then checks that the toast
            // is the unexpected-error text and that the latest dialog is no longer showing.
            for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(activity.getString(R.string.errorUnexpected), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void purchasedProductIsFetchedAndStored() throws Exception {
        StubServer server = StubServer.start();
        try {
            // Records a purchase of product 201 for user 5 before the screen opens. The stored
            // trip must then carry 5 as its server owner.
            ConfigurationManager.userId.set(5L);
            ((BackpackerApplication) RuntimeEnvironment.getApplication()).getPurchaseManager().savePurchase(5L, System.currentTimeMillis(), -1L, 201);
            TripDetailsActivity activity = open("productId", 201);
            // Waits for the trip name, then checks that the trail head text is shown as well.
            assertTrue(waitForTexts(activity, "Half Dome").contains("Happy Isles, Yosemite Valley"));
            Trip stored = trips.getFullTrip(trips.getTripIdByProductId(201));
            assertEquals("Half Dome", stored.getName());
            assertEquals(5, stored.getServerOwnerId());
            // After storing the trip, the screen also starts the alert dialog activity.
            assertEquals(AlertDialogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
