/*
 * Exercises trip search in FindTripsActivity against a StubServer seeded with thirty trips of one
 * activity and one trip of another. It covers keyword and filter searches, paging, opening a
 * result, dropping a stale page, and error toasts. Each test starts from a reset Singletons state
 * and a fresh server, opens the search tab, then drives the UI through clicks and stored
 * preferences. Results arrive from background work, so waitFor polls while idling the main looper
 * until the list or the toast reaches the expected state.
 */
package com.welvavex.mobile.android.fragments;

import com.welvavex.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.backpacker.android.FindTripsActivity;
import com.welvavex.outdoors.backpacker.android.TripDetailsActivity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.stubs.server.StubServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TripSearchFragmentTest {
    private StubServer server;
    private FindTripsActivity activity;

    @Before
    public void openSearch() throws Exception {
        // Singletons is reset before the server starts so that each test begins from the same
        // shared state.
        Singletons.reset();
        server = StubServer.start();
        // All thirty trips match both "ridge" and "walk"; activity 1 is the one the Hiking filter
        // selects, as the first test's page counts show.
        for (int i = 0; i < 30; i++) {
            server.addTrip(900, trip("Ridge Walk " + i, 1)).shared = true;
        }
        server.addTrip(900, trip("Ridge Ride", 4)).shared = true;
        activity = Robolectric.buildActivity(FindTripsActivity.class).setup().get();
        // Switches to the search tab before any test touches the search views.
        activity.selectedSearch(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Trip trip(String name, int activityId) {
        Trip trip = new Trip();
        trip.setName(name);
        trip.setActivity(ActivityManager.getActivityById(activityId));
        // The list row shows this distance as 2.5 mi (4023 / 1609.344 ≈ 2.4998).
        trip.setTotalDistance(4023L);
        return trip;
    }

    /**
     * Polls up to 500 times, 20 ms apart, idling the main looper each time so that posted results
     * reach the views. The final assert fails the test if about ten seconds pass without the
     * condition holding.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void ridgeWithActivityFilterListsPagesAndOpensDetails() throws Exception {
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("ridge");
        activity.findViewById(R.id.buttonFilters).performClick();
        Dialog filters = ShadowDialog.getLatestDialog();
        ((Spinner) filters.findViewById(R.id.activitySpinner)).setSelection(1); // Hiking
        filters.findViewById(R.id.search_button).performClick();
        // Once the dialog's search runs, the filter summary shows the chosen activity's name.
        assertEquals("Hiking", ((TextView) activity.findViewById(R.id.filtersList)).getText().toString());

        final ListView list = (ListView) activity.findViewById(R.id.SearchTripList);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 25 rows make up the first page; the remaining five matches come only after
                // scrolling.
                return list.getAdapter() != null && list.getAdapter().getCount() == 25;
            }
        });
        // Row 0 is rendered through the adapter directly rather than taken from the laid-out list.
        TextView stats = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tripStats);
        assertEquals("2.5 mi: Hiking", stats.getText().toString());

        // scrolling to the last row fetches the next page (the 5 Hiking trips left)
        list.setSelection(24);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 30;
            }
        });

        // Whatever name row 3 shows must belong to the server trip whose id the details intent
        // carries.
        android.view.View row = list.getAdapter().getView(3, null, list);
        String name = ((TextView) row.findViewById(R.id.tripName)).getText().toString();
        row.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripDetailsActivity.class.getName(), details.getComponent().getClassName());
        int serverId = details.getIntExtra("serverId", -1);
        assertEquals(name, server.trips.get(serverId).trip.getName());
    }

    @Test
    public void newSearchDropsTheLatePageOfTheOldOne() throws Exception {
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("walk");
        activity.findViewById(R.id.buttonSearch).performClick();
        final ListView list = (ListView) activity.findViewById(R.id.SearchTripList);
        // The thirty "walk" trips fill a first page of 25, which leaves a second page to request.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 25);
        // Records the number of requests served so far, so the test can detect when the next-page
        // request reaches the server.
        final int requests = server.requestCount.get();
        synchronized (server) {
            // the server holds the next page's request while the user searches with new filters
            list.setSelection(24);
            waitFor(() -> server.requestCount.get() > requests);
            ((EditText) activity.findViewById(R.id.searchEditText)).setText("ridge ride");
            activity.findViewById(R.id.buttonFilters).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.search_button).performClick();
        }
        // Two more requests are expected: the held page and the new search. Only the new search's
        // single row may remain.
        waitFor(() -> server.requestCount.get() >= requests + 2 && list.getAdapter().getCount() == 1);
        // The extra pause and idle give the late page a chance to arrive; if it were appended, the
        // count would rise past 1.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ridge Ride", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tripName)).getText().toString());
        // The stored result count follows the new search, not the old one.
        assertEquals(1L, (long) ConfigurationManager.searchResultNum.get());
    }

    @Test
    public void difficultyFilterAndKeywordFindOnlyMatchingTrips() throws Exception {
        // The preference is written directly, and the search button press picks it up without the
        // filter dialog being opened.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("search_filters_difficulty_index", 3).commit(); // Hard
        activity.findViewById(R.id.buttonSearch).performClick();
        final ListView list = (ListView) activity.findViewById(R.id.SearchTripList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Porcupine Rim", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tripName)).getText().toString());

        // "null" is in no trip's text, though some trips have no summary or trailhead
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("search_filters_difficulty_index", 0).commit();
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("null");
        activity.findViewById(R.id.buttonSearch).performClick();
        waitFor(() -> activity.getString(R.string.no_results).equals(ShadowToast.getTextOfLatestToast()));
        // An empty result still leaves an adapter in place, holding zero rows.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void trailheadFilterWithoutLocationShowsItsError() {
        // Trailhead index 1 is chosen with no location set in this test; the toast is checked
        // right after the click with no waiting, so the refusal happens at once.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("search_filters_trailhead_index", 1).commit();
        activity.findViewById(R.id.buttonSearch).performClick();
        assertEquals(activity.getString(R.string.error_cantSearchNoLocation), ShadowToast.getTextOfLatestToast());
        // The button stays enabled after the refusal, so a search can be started again.
        assertTrue(activity.findViewById(R.id.buttonSearch).isEnabled());
    }

    @Test
    public void serverErrorShowsItsMessage() throws Exception {
        // A plain JDK HttpServer is bound to port 0 so the system picks a free port, which is read
        // back below.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 500 with an error element; the toast should show that element's text.
        failing.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "<error>Search is down for maintenance</error>".getBytes("UTF-8");
                exchange.sendResponseHeaders(500, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        failing.start();
        try {
            // The address is set as host and port with no scheme, which points searches at the
            // failing server.
            ConfigurationManager.serverUrl.set("127.0.0.1:" + failing.getAddress().getPort());
            activity.findViewById(R.id.buttonSearch).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return "Search is down for maintenance".equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            failing.stop(0);
        }
    }
}
