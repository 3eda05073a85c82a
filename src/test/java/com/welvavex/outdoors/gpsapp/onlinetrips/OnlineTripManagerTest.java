/*
 * Runs the online trip manager against a stub server started for each test, with fresh singletons
 * and a signed-in user. Trips are built with a photo point whose bytes are written to the app's
 * files directory, so uploads and downloads can be compared byte for byte. Every manager call
 * reports through one callback handler that stores its argument in result. Tests seed result with
 * a sentinel, so null proves success and an exception proves failure. Server state is read while
 * holding the server's monitor, which the cancel test also holds to keep the server from
 * answering.
 */
package com.welvavex.outdoors.gpsapp.onlinetrips;

import com.welvavex.Singletons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.stubs.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineTripManagerTest {
    private static final long USER = 7;
    /**
     * Fixed bytes written as the photo and compared after upload and download.
     */
    private static final byte[] PHOTO = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5};

    private StubServer server;
    private OnlineTripManager manager;
    /** What the last callback got. */
    private Object result;
    /**
     * Keeps the argument of the latest callback and returns true.
     */
    private final CallbackHandler handler = new CallbackHandler() {
        public boolean callbackAction(Object object, String insertedMessage) {
            result = object;
            return true;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Clears the shared instances so each test gets a new manager rather than one left by an
        // earlier test.
        Singletons.reset();
        manager = OnlineTripManager.getInstance();
        server = StubServer.start();
        ConfigurationManager.userId.set(USER);
        ConfigurationManager.username.set("hiker");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds an unsaved trip with one point of interest carrying a photo. The photo file is
     * written first and its file URI becomes the media filename. Both the trip and the media are
     * flagged dirty, so sync and save treat them as changed.
     */
    private Trip tripWithPhoto(String name) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(PHOTO);
        out.close();
        Media media = new Media();
        media.setContentType("image/jpeg");
        media.setFilename(Uri.fromFile(photo).toString());
        media.setDirtyFlags(1);
        PointOfInterest poi = new PointOfInterest();
        poi.setName("View");
        poi.setLatitude(45.6);
        poi.setLongitude(-121.9);
        poi.setMedia(media);
        Trip trip = new Trip();
        trip.setName(name);
        trip.setDirtyFlags(1);
        trip.getPoints().addElement(poi);
        return trip;
    }

    @Test
    public void syncUploadsDirtyTripsWithTheirPhotoAndFetchesTheServerTrips() throws Exception {
        Trip serverTrip = new Trip();
        serverTrip.setName("From the web");
        // One trip exists only on the server for this user; sync must bring it down.
        int serverTripId = server.addTrip(USER, serverTrip).id;
        Trip plain = new Trip();
        plain.setName("Plain");
        plain.setDirtyFlags(1);
        TripManager.getInstance().saveTrip(plain);
        TripManager.getInstance().saveTrip(tripWithPhoto("Photo"));
        // The sentinel is replaced only if the listener is called, so null afterward means sync
        // finished without error.
        result = "not called";
        manager.registerTripSyncListener(handler);

        manager.syncTrips();

        assertNull(result);
        assertFalse(manager.isSyncing());
        Set<String> names = new HashSet<String>();
        synchronized (server) {
            // Each of the user's server trips must now be linked to a local trip whose dirty flags
            // the sync has cleared.
            for (StubServer.ServerTrip trip : server.trips.values()) {
                if (trip.ownerId == USER) {
                    names.add(trip.trip.getName());
                    Trip local = TripManager.getInstance().getFullTrip(
                            TripManager.getInstance().getTripLocalIdByServerId(trip.id));
                    assertEquals(0, local.getDirtyFlags());
                }
            }
            // Only the Photo trip has media, so exactly one upload is expected, holding the same
            // bytes.
            assertEquals(1, server.media.size());
            assertArrayEquals(PHOTO, server.media.values().iterator().next().data);
        }
        assertEquals(new HashSet<String>(Arrays.asList("From the web", "Plain", "Photo")), names);
        assertNotEquals(-1, TripManager.getInstance().getTripLocalIdByServerId(serverTripId));

        // With the server gone, the next sync fails and reports a WelvavexException to the
        // listener, yet the syncing state is still cleared.
        server.stop();
        manager.syncTrips();

        assertTrue(result instanceof WelvavexException);
        assertFalse(manager.isSyncing());
    }

    @Test
    public void savesSharesGetsWithMediaCancelsAndDeletesTrips() throws Exception {
        Trip trip = tripWithPhoto("Ridge");
        manager.saveTrip(handler, trip, false, new ArrayList<WelvavexException>());
        // Saving sets the server id on the passed trip object itself.
        final int serverId = trip.getServerId();
        assertNull(result);
        assertNotEquals(-1, serverId);

        manager.shareTrip(handler, trip);
        assertNull(result);
        synchronized (server) {
            assertTrue(server.trips.get(serverId).shared);
            assertEquals(1, server.media.size());
        }

        // With the local copy deleted, getting by server id must rebuild the local trip and link
        // it again.
        TripManager.getInstance().deleteTrip(trip.getId());
        manager.getTrip(handler, serverId, true, -1);
        Trip fetched = (Trip) result;
        assertEquals("Ridge", fetched.getName());
        assertNotEquals(-1, TripManager.getInstance().getTripLocalIdByServerId(serverId));
        Media media = ((PointOfInterest) fetched.getPoints().elementAt(0)).getMedia();
        // The downloaded photo lands in a media record store, and the media filename now holds
        // that record's id instead of a file URI.
        RecordStore mediaStore = RecordStore.openRecordStore("TOUT_MEDIA_STORE", false);
        assertArrayEquals(PHOTO, mediaStore.getRecord(Integer.parseInt(media.getFilename())));
        mediaStore.closeRecordStore();

        // a cancelled get reports nothing: the server holds the answer until the cancel
        result = "not called";
        Thread getting;
        // Holding the server's monitor keeps the request from being answered. The loop waits until
        // the request count grows, so the get is in flight before it is cancelled. The lock is
        // released only after the cancel.
        synchronized (server) {
            int requests = server.requestCount.get();
            getting = new Thread(new Runnable() {
                public void run() {
                    manager.getTrip(handler, serverId, false, -1);
                }
            });
            getting.start();
            while (server.requestCount.get() == requests) {
                Thread.sleep(5);
            }
            manager.cancelGettingTrip();
        }
        // Waits up to ten seconds for the get thread to end; result must still be the sentinel.
        getting.join(10000);
        assertEquals("not called", result);

        manager.deleteTrip(handler, serverId);
        assertNull(result);
        assertFalse(server.trips.containsKey(serverId));
        // Deleting the same trip again gets the server's not-found message.
        manager.deleteTrip(handler, serverId);
        assertEquals("The trip was not found.", ((WelvavexException) result).getMessage());
    }

    @Test
    public void saveWhileSignedOutReportsTheServersMessage() throws Exception {
        // User id 0 counts as signed out, and the error message comes from the server.
        ConfigurationManager.userId.set(0L);
        manager.saveTrip(handler, tripWithPhoto("Signed out"), false, new ArrayList<WelvavexException>());
        assertEquals("Please sign in first.", ((Exception) result).getMessage());
    }
}
