/*
 * Exercises the static trip manager over record stores that setup fills directly. One store holds
 * serialized trips and an index store maps each trip record to a date. Tests cover reading pages
 * and date ranges, the per-trip cache, and deleting by upload state and by age. They also cover
 * dropping index entries whose trip record is gone and clearing GPS data in the background.
 */
package com.welvavex.outdoors.gpsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RMSTripManagerTest {

	/**
	 * Index-store record ids of B, C and A in save order. recordsSize sums the serialized trip
	 * lengths so they can be compared with getTripRecordsSize.
	 */
	private int[] indexIds = new int[3];
	private int recordsSize;

	/** Trip records 1 B (uploaded), 2 C, 3 A; dates A < B < C. */
	@Before
	public void saveThreeTrips() throws Exception {
		// the manager's caches are static and outlive each test's record stores
		for (int i = 1; i <= 10; i++) {
			RMSTripManager.removeFromCaches(i);
		}
		indexIds[0] = save("B", 2000L, 55);
		indexIds[1] = save("C", 3000L, -1);
		indexIds[2] = save("A", 1000L, -1);
	}

	private int save(String name, long date, int serverId) throws Exception {
		Trip trip = new Trip();
		trip.setName(name);
		trip.setServerId(serverId);
		Track track = new Track();
		track.getPositions().addElement(new GpsPosition(new GpsFixData(45.5, -121.5)));
		trip.getTracks().addElement(track);
		byte[] record = trip.serialize();
		recordsSize += record.length;
		RecordStore tripStore = RecordStore.openRecordStore(RMSTripManager.TRIP_STORE, true);
		RecordStore tripIndex = RecordStore.openRecordStore(RMSTripManager.TRIP_INDEX, true);
		// The index record is the trip record id and the date joined by a bar, so B's reads
		// "1|2000".
		byte[] indexRecord = (tripStore.addRecord(record, 0, record.length) + "|" + date).getBytes();
		int indexId = tripIndex.addRecord(indexRecord, 0, indexRecord.length);
		tripStore.closeRecordStore();
		tripIndex.closeRecordStore();
		return indexId;
	}

	private static String namesAndIds(Vector trips) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < trips.size(); i++) {
			s.append(((Trip) trips.elementAt(i)).getName()).append(((Trip) trips.elementAt(i)).getId());
		}
		return s.toString();
	}

	@Test
	public void readsTrips() {
		assertEquals(3, RMSTripManager.getNumTrips());
		assertEquals("B1C2A3", namesAndIds(RMSTripManager.getAllTrips()));
		// Pages are counted over the date order A, B, C from zero and both ends are kept, so
		// positions 1 to 2 give B and C.
		assertEquals("B1C2", namesAndIds(RMSTripManager.getTrips(1, 2)));
		// The range 1500 to 3000 keeps B at 2000 and C at 3000, so the upper bound is inclusive; A
		// at 1000 is dropped.
		assertEquals("B1C2", namesAndIds(RMSTripManager.getTripsByDate(1500L, 3000L)));

		Trip c = RMSTripManager.getTrip(indexIds[1], true);
		assertEquals("C", c.getName());
		assertEquals(1, c.getTracks().size());
		// A second call returns the same object, served from the cache.
		assertSame(c, RMSTripManager.getTrip(indexIds[1], true));

		// An unknown index id yields an empty trip with id -1 rather than null.
		Trip missing = RMSTripManager.getTrip(99, true);
		assertNull(missing.getName());
		assertEquals(-1, missing.getId());

		assertEquals(recordsSize, RMSTripManager.getTripRecordsSize());
		// Server ids come in trip record order; -1 marks the two trips never uploaded.
		assertArrayEquals(new int[] { 55, -1, -1 }, RMSTripManager.getPersistedIdNumbers());
	}

	@Test
	public void deletesUploadedOneAndOldTrips() {
		// Only B, the trip with server id 55, goes; C and A keep their ids.
		RMSTripManager.deleteAllTrips(true);
		assertEquals("C2A3", namesAndIds(RMSTripManager.getAllTrips()));
		// Takes C's trip record id and its index id.
		RMSTripManager.deleteTrip(2, indexIds[1]);
		assertEquals("A3", namesAndIds(RMSTripManager.getAllTrips()));
		// Only A, dated 1000, remains, and it is older than 1500.
		RMSTripManager.deleteTripsOlderThan(1500L);
		assertEquals(0, RMSTripManager.getNumTrips());
	}

	@Test
	public void pageSkipsAndDropsAnIndexWhoseTripRecordIsGone() throws Exception {
		RecordStore tripStore = RecordStore.openRecordStore(RMSTripManager.TRIP_STORE, false);
		// Removes B's trip record, id 1, directly in the store while its index entry stays.
		tripStore.deleteRecord(1);
		tripStore.closeRecordStore();
		// sorted A, B (gone), C: the page still holds two trips
		assertEquals("A3C2", namesAndIds(RMSTripManager.getTrips(0, 1)));
		// The count falls to two, so B's index entry was dropped while the page was read.
		assertEquals(2, RMSTripManager.getNumTrips());
	}

	@Test
	public void removesGpsDataFromAllTrips() throws Exception {
		RMSTripManager.removeGpsDataFromAllTrips();
		// each trip is saved on a background thread
		for (int i = 0; i < 3; i++) {
			// Waits up to five seconds per trip, checking every 20 ms, before asserting the tracks
			// are gone.
			long deadline = System.currentTimeMillis() + 5000;
			while (RMSTripManager.getTrip(indexIds[i], false).getTracks().size() > 0
					&& System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			assertEquals(0, RMSTripManager.getTrip(indexIds[i], false).getTracks().size());
		}
		// Clearing GPS data keeps every trip, its order and its id.
		assertEquals("B1C2A3", namesAndIds(RMSTripManager.getAllTrips()));
	}
}
