/*
 * Tests the SQLite trip manager under Robolectric. One test saves a fully populated trip and
 * checks that it returns intact from the database and from both record-format decoders. The other
 * checks lookups by flags, product id and server id, and the pruning of trips whose server ids are
 * no longer listed. Each test starts by resetting the app singletons, so TripManager.getInstance
 * builds a new manager.
 */
package com.welvavex.allsport.tripmanager;

import com.welvavex.Singletons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLiteTripManagerTest {

	private SQLiteTripManager manager;

	@Before
	public void freshManager() throws Exception {
		// The reset comes first; otherwise getInstance would return the manager from an earlier
		// test's application.
		Singletons.reset();
		// The cast assumes the default TripManager instance is the SQLite one.
		manager = (SQLiteTripManager) TripManager.getInstance();
	}

	/**
	 * Builds a bare trip with a server id and the given flag bits set: trip(8, 0, 11) sets flags 0
	 * and 11.
	 */
	private static Trip trip(int serverId, int... flags) {
		Trip trip = new Trip();
		trip.setServerId(serverId);
		for (int flag : flags) {
			trip.setFlag(flag, true);
		}
		return trip;
	}

	@Test
	public void savedTripComesBackWholeAndThroughTheRecordFormat() throws Exception {
		Trip trip = trip(77, 11, 15);
		trip.setName("Ridge Loop");
		trip.setDescription("<b>Steep</b>");
		trip.setSummary("Five miles");
		trip.setTrailHead("Lot B");
		trip.setActivity(ActivityManager.getActivityById(2));
		trip.setTotalDistance(8047L);
		// All bits of the dirty flags are set, so any bit lost in storage or serialization shows
		// up.
		trip.setDirtyFlags(Integer.MAX_VALUE);
		trip.setProductId(42);
		PointOfInterest plain = new PointOfInterest();
		plain.setName("Spring");
		PointOfInterest withVideo = new PointOfInterest();
		withVideo.setName("Falls");
		withVideo.setLatitude(45.5);
		withVideo.setLongitude(-121.25);
		Media video = new Media();
		video.setType(Media.TYPE_VIDEO);
		video.setFilename("content://media/7");
		video.setDirtyFlags(1);
		withVideo.setMedia(video);
		trip.getPoints().addElement(plain);
		trip.getPoints().addElement(withVideo);
		Track track = new Track();
		track.setName("Up");
		track.setDistance(1200L);
		track.getPositions().addElement(new GpsPosition(new GpsFixData(45.5, -121.25)));
		track.getPositions().addElement(new GpsPosition(null));
		trip.getTracks().addElement(track);

		// Saving assigns the local id that the first two checks expect back.
		TripManager.getInstance().saveTrip(trip);
		assertWhole(TripManager.getInstance().getFullTrip(trip.getId()), trip.getId());
		// Passing true keeps local ids through the record round trip, as the expected id shows.
		assertWhole(Trip.deserialize(true, trip.serialize()), trip.getId());
		// a record from elsewhere keeps everything but the local ids
		assertWhole(Trip.deserialize(trip.serialize()), -1);
	}

	private static void assertWhole(Trip trip, int id) {
		assertEquals(id, trip.getId());
		assertEquals(77, trip.getServerId());
		assertEquals(42, trip.getProductId());
		assertEquals("Ridge Loop|<b>Steep</b>|Five miles|Lot B", trip.getName() + "|" + trip.getDescription()
				+ "|" + trip.getSummary() + "|" + trip.getTrailHead());
		assertEquals("Backpacking", trip.getActivity().getName());
		assertEquals(8047L, trip.getTotalDistance());
		// Flags 11 and 15 give 2048 + 32768 = 34816.
		assertEquals((1 << 11) | (1 << 15), trip.getFlags());
		assertEquals(Integer.MAX_VALUE, trip.getDirtyFlags());
		assertEquals(2, trip.getPoints().size());
		// Only the Falls point has a media object, so the count is one.
		assertEquals(1, trip.getMediaCount());
		PointOfInterest falls = (PointOfInterest) trip.getPoints().elementAt(1);
		assertEquals("Falls", falls.getName());
		assertEquals(-121.25, falls.getLongitude(), 0);
		assertEquals(Media.TYPE_VIDEO, falls.getMedia().getType());
		assertEquals("content://media/7", falls.getMedia().getFilename());
		assertEquals(1, falls.getMedia().getDirtyFlags());
		Track up = (Track) trip.getTracks().elementAt(0);
		assertEquals("Up", up.getName());
		assertEquals(1200L, up.getDistance());
		assertEquals(45.5, ((GpsPosition) up.getPositions().elementAt(0)).getGpsFixData().getLatitude(), 0);
		assertFalse(((GpsPosition) up.getPositions().elementAt(1)).hasPositionData());
	}

	@Test
	public void findsTripsByFlagsAndIdsAndDropsTripsGoneFromTheServer() {
		Trip anonymous = trip(7, 12);
		Trip purchased = trip(8, 0, 11);
		purchased.setProductId(42);
		Trip local = trip(-1);
		manager.saveTrip(anonymous);
		manager.saveTrip(purchased);
		manager.saveTrip(local);

		// Each pair is a flag and its required value, as the expectations show: { 12, 1 } matches
		// only the trip with flag 12 set.
		assertArrayEquals(new int[] { anonymous.getId() }, manager.getTripIdsByFlags(new int[][] { { 12, 1 } }));
		// Flags 0 and 11 must both be clear. The purchased trip has both set, so only the
		// anonymous and local trips match, in save order.
		assertArrayEquals(new int[] { anonymous.getId(), local.getId() },
				manager.getTripIdsByFlags(new int[][] { { 0, 0 }, { 11, 0 } }));
		assertEquals(purchased.getId(), manager.getTripIdByProductId(42));
		// An unknown product id gives -1.
		assertEquals(-1, manager.getTripIdByProductId(43));
		assertEquals(anonymous.getId(), manager.getTripLocalIdByServerId(7));
		// The owner id comes first, then the local trip id.
		manager.setServerOwnerIdByTripId(9, anonymous.getId());
		assertEquals(9, manager.retrieveTrip(anonymous.getId(), false, false).getServerOwnerId());

		Vector serverIds = new Vector();
		serverIds.addElement(Integer.valueOf(7));
		serverIds.addElement(Integer.valueOf(-1));
		// The list holds server ids 7 and -1. The purchased trip, with server id 8, is removed,
		// while the anonymous trip and the local trip, whose server id is -1, remain.
		manager.deleteTripsExcludingServerIds(serverIds);
		assertFalse(manager.exists(8));
		assertNull(manager.getFullTrip(purchased.getId()));
		assertTrue(manager.exists(7));
		assertNotNull(manager.getFullTrip(local.getId()));
	}
}
