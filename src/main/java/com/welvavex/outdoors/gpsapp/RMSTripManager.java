/*
 * Stores trips in two record stores: an index store whose records hold a trip's store record id
 * and timestamp as text ("id|date", or only the date in the old format), and a trip store that
 * holds the serialized trips. Readers open both stores, resolve each index record to a trip record
 * id through getTripIndexRecord, deserialize with Trip.deserialize and then call
 * Trip.postDeserialization. getTrip keeps a small recently-used cache of full trips, and
 * getTripIndexRecord keeps one of raw index strings; every deletion calls removeFromCaches so
 * neither cache keeps a removed record. Errors are logged through Debug and mostly swallowed, so
 * callers get partial vectors, zero or a blank Trip rather than exceptions.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.InvalidRecordIDException;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.util.Sort;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.util.DateComparator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class RMSTripManager extends TripManager {
	
	public static final String KEY_SIZE = "size";
	public static final String KEY_VERSION = "version";
	public static final String KEY_SIZE_AVAILABLE = "sizeAvailable";
	public static final String KEY_TRIP_ID = "tripId";
	
	/**
	 * Shared buffer for the raw bytes of the record being deserialized; each static reader or
	 * deleter sets it back to null at its end so the array can be collected.
	 */
	private static byte [] tripRecord = null;
	
	/**
	 * These names may be replaced by the static initializer below, so they are read after class
	 * initialization rather than cached by callers.
	 */
	public static String TRIP_INDEX = "GPSAPP_TRIP_INDEX";
	public static String TRIP_STORE = "GPSAPP_TRIP_STORE";	
	/**
	 * Maps the index id as a string (index id 5 becomes "5") to a fully deserialized Trip;
	 * tripCacheVector holds the same keys from least to most recently used, so its first element
	 * is evicted first.
	 */
	private static final Hashtable tripCache = new Hashtable();
	private static final Vector tripCacheVector = new Vector();
	/**
	 * Capacity of the full-trip cache: one trip normally, zero when the lowMemory flag is set, in
	 * which case getTrip drops each entry right after storing it.
	 */
	private static int TRIP_CACHE_SIZE = 1;
	static {
		if (ConfigurationManager.Bugs.lowMemory.get() )
			TRIP_CACHE_SIZE = 0;
	
		// An appType of 2 selects a different pair of store names, so that app type reads and
		// writes its own stores.
		if (ConfigurationManager.appType.get() == 2L) {
			TRIP_INDEX = "OUTDOORS_TRIP_INDEX";
			TRIP_STORE = "OUTDOORS_TRIP_STORE";	
		}
	}
	
	@Override
	public void saveTrip(Trip trip) {
		// Writing is left to the trip itself; this manager does not open any record store here.
		trip.saveAsync();
	}
	
	@Override
	public Trip getFullTrip(int tripIndexId) {
		// Passes true for useCache, so a trip already held in the full-trip cache is returned
		// without reading the stores.
		return getTrip(tripIndexId, true);
	}
	
	@Override
	public void removeGpsData(Trip trip) {
		// All tracks are dropped first and a fresh empty Track is installed as the current one, so
		// the trip still has a track after the save.
		trip.getTracks().removeAllElements();
		trip.setCurrentTrack(new Track());
		trip.saveAsync();		
	}
	
	@Override
	public void removeTrackFromTrip(Track trackToRemove, Trip trip) {
		trip.getTracks().removeElement(trackToRemove);
		trip.saveAsync();		
	}
	
	@Override
	public void removePOIFromTrip(PointOfInterest poiToRemove, Trip trip) {
		trip.getPoints().removeElement(poiToRemove);
		trip.saveAsync();		
	}
	
	/**
	 * On a cache miss, or with useCache false, reads the index record to find the trip record id,
	 * deserializes the full trip and caches it. Example: for index id 5 whose record is "17|…",
	 * trip record 17 is read; an old-format record with no '|' yields id -1, so trip record 5 is
	 * read. Any failure returns a new blank Trip, which is not put in the cache, so the method
	 * never returns null.
	 */
	public static Trip getTrip(int tripIndexId, boolean useCache) {
		RecordStore tripStore = null;
		RecordStore tripIndex = null;
		int tripId = -1;
		Trip trip = null;
		
		if (useCache && tripCache.containsKey(tripIndexId + "")) {
			trip = (Trip)tripCache.get(tripIndexId + "");
		}
		else {
			try {
				// Both stores are opened with the create flag false, unlike the list readers
				// below; any failure while opening or reading falls to the catch, which supplies
				// the blank Trip.
				tripIndex = Application.getPlatformProvider().openRecordStore(TRIP_INDEX, false);
				tripStore = Application.getPlatformProvider().openRecordStore(TRIP_STORE, false);
				Vector tripIdAndTimestamp = getIdAndTimestamp(tripIndex, tripIndexId);
				tripId =((Integer)tripIdAndTimestamp.elementAt(0)).intValue();
				//if no backlink, the index record id is the trip record id
				if (tripId == -1) {
					tripId = tripIndexId;
				}
				tripRecord = tripStore.getRecord(tripId);
				trip = Trip.deserialize(true, tripRecord);				
				Trip.postDeserialization();
				// The cache holds a reference to this same object, so the ids set on the next two
				// lines are also seen by later cache hits.
				tripCache.put(tripIndexId + "", trip);				
				trip.setId(tripId);
				trip.setIndexId(tripIndexId);
			}
			catch(Throwable e) {
				trip = new Trip(); 
				Debug.debugWrite("TM::GT Error while getting trip " + tripId + " from RMS");
			}
			finally {
				if (tripStore != null) {
					try {
						tripStore.closeRecordStore();
					}
					catch(Throwable e) {
						
					}
				}
				if (tripIndex != null) {
					try {
						tripIndex.closeRecordStore();
					}
					catch(Throwable e) {
						
					}
				}
			}
		}
		
		// Removing and then appending moves the key to the most recent end; this runs on hits,
		// misses and failures alike.
		tripCacheVector.removeElement(tripIndexId + "");
		tripCacheVector.addElement(tripIndexId + "");		
		
		// Evicts from the front until the vector is within capacity; with a capacity of 0 the
		// entry just stored is removed at once, so every call reads the stores.
		while (tripCacheVector.size() > TRIP_CACHE_SIZE) {
			String key = (String)tripCacheVector.elementAt(0);
			tripCache.remove(key);
			tripCacheVector.removeElementAt(0);			
		}
				 	
		tripRecord = null;
		return trip;		
	}
	
	/**
	 * Returns every trip in index enumeration order, opening both stores with the create flag
	 * true. A throw on any record ends the loop and the trips read so far are returned, and in
	 * that case postDeserialization is not called.
	 */
	public static Vector getAllTrips(){
		Vector trips = new Vector();
		RecordStore tripIndex = null;
		RecordStore tripStore = null;
		
		RecordEnumeration re = null;
		try
		{
			tripIndex = Application.getPlatformProvider().openRecordStore(TRIP_INDEX, true);
			tripStore = Application.getPlatformProvider().openRecordStore(TRIP_STORE, true);
			
			re = tripIndex.enumerateRecords(false);
			
			while(re.hasNextElement()) {
				Trip trip = new Trip();
				int tripIndexId  = re.nextRecordId();
				int tripId = -1;
				// The temporary Trip only parses the index record into an id; it is then replaced
				// by the deserialized trip, which gets the id and index id again.
				trip.setIdAndTimeStamp(getTripIndexRecord(tripIndex, tripIndexId), tripIndexId);
				tripId = trip.getId();
				tripRecord = tripStore.getRecord(tripId);
				trip = Trip.deserialize(true, tripRecord, true);
				trip.setId(tripId);
				trip.setIndexId(tripIndexId);
				trips.addElement(trip);
			}
			
			Trip.postDeserialization();
		}
		catch(Throwable t) {
			Debug.debugWrite("TM::GAT Error while retrieving trips from RMS: " + t.toString());
		}
		finally {
			if (re != null) {
				re.destroy();
			}
			if (tripIndex != null) {
				try {
					tripIndex.closeRecordStore();
				}
				catch(Throwable e) {
					
				}
			}
			if (tripStore != null) {
				try {
					tripStore.closeRecordStore();
				}
				catch(Throwable e) {
					
				}
			}
		}
		
		tripRecord = null;
		return trips;
	}
	
	@Override
	public void deleteTripsExcludingServerIds( Vector serverIdsToExclude ){
	}
	
	@Override
	public int getTripLocalIdByServerId( int serverId ){
		return -1;
	}
	
	@Override
	public boolean exists( int serverId ){
		return false;
	}

	@Override
	public int[] getTripIdsByFlags(int[][] flag_value){
		return new int[0];
	}
	
	@Override
	public void deleteTrip( int trip_id ){
				
	}
	
	@Override
	public void setServerOwnerIdByTripId( int ownerId, int trip_id ){
		
	}
	
	@Override
	public String saveMedia(byte[] data , int poi_id ){
		return null;
	}
	
	@Override
	public void saveThumbnail(byte[] data , int poi_id, int width, int height){
		
	}
	
	@Override
	public InputStream getMedia(int poi_id){
		return null;
	} 

	/**
	 * Counts index records only, without touching the trip store; returns 0 when the index cannot
	 * be opened or counted.
	 */
	public static int getNumTrips(){
		int numTrips = 0;
		RecordStore tripIndex = null;
		try
		{
			tripIndex = Application.getPlatformProvider().openRecordStore(TRIP_INDEX, false);
			numTrips = tripIndex.getNumRecords();			
		}
		catch(Throwable e) {
			
		}
		finally {
			if (tripIndex != null) {
				try {
					tripIndex.closeRecordStore();
				}
				catch(Throwable t) {
					Debug.debugWrite("TM getNumTrips " + t.toString(), true);
				}
			}
		}
		return numTrips;
	}
	
	/**
	 * Returns one page of trips in DateComparator order: every index record is read (cheaply,
	 * through the index cache) and sorted, and only positions startIndex through endIndex
	 * inclusive are deserialized. Example: with 25 trips, startIndex 0 and endIndex 9 return the
	 * first ten sorted trips; a negative startIndex or startIndex above endIndex returns an empty
	 * vector. Synchronized on the class, unlike the other readers.
	 */
	public static synchronized Vector getTrips(int startIndex, int endIndex){
		Vector tripDates = new Vector();
		Vector trips = new Vector();
		RecordStore tripIndex = null;
		RecordStore tripStore = null;
		RecordEnumeration re = null;
		try
		{			
			tripIndex = Application.getPlatformProvider().openRecordStore(TRIP_INDEX, true);
			tripStore = Application.getPlatformProvider().openRecordStore(TRIP_STORE, true);        
			
			re = tripIndex.enumerateRecords(false);
			
			// Get all the trip dates from the trip index
			// This will be much faster than opening the trip store
			// and deserializing the trip for all trips			
			while(re.hasNextElement()) {
				Trip trip = new Trip();
				int tripIndexId = re.nextRecordId();
				trip.setIndexId(tripIndexId);
				trip.setIdAndTimeStamp(getTripIndexRecord(tripIndex, tripIndexId), tripIndexId);
				tripDates.addElement(trip);
			}
			
			Sort.sort(tripDates, new DateComparator());
			
			// Now get the actual trips based on the start
			// and end indexes
			for(int i = 0; (i < tripDates.size()) && (startIndex >= 0) && (startIndex <= endIndex) && (startIndex <= tripDates.size()) && (i <= endIndex); ++i) {
				if (i >= startIndex) {

					int tripId = ((Trip)tripDates.elementAt(i)).getId();
					int tripIndexId = ((Trip)tripDates.elementAt(i)).getIndexId();
					Trip trip = null;
					
					try {
						tripRecord = tripStore.getRecord(tripId);	
						trip = Trip.deserialize(true, tripRecord, true);						
						trip.setId(tripId);
						trip.setIndexId(tripIndexId);						
						trips.addElement(trip);	
					}
					catch (InvalidRecordIDException ire) {
						Debug.debugWrite("getTrips Failed to get trip " + tripId + " from RMS " + ire.toString(), true);
						tripDates.removeElementAt(i--);
						if (trip != null) {
							trips.removeElement(trip);
						}
						try {
							tripIndex.deleteRecord(tripIndexId);
							removeFromCaches(tripIndexId);
						}
						catch (InvalidRecordIDException irie) {
							Debug.debugWrite("getTrips Failed to delete trip index " + tripIndexId + " from RMS " + irie.toString(), true);
						}					
					}
					catch(Throwable t) {
						Debug.debugWrite("TM::GTS Failed to get trip " + tripId + " from RMS -> thrown: " + t);
						Debug.debugWrite("getTrips trips size after addElement " + trips.size() + " tripId " + tripId, false);
					}
				}				
			}
			
			Trip.postDeserialization();	
			tripRecord = null;
		}
		catch(Throwable t) {
			Debug.debugWrite("TM::GTS Error while retrieving trips from RMS -> thrown: " + t);
		}
		finally {
			if (re != null) {
				re.destroy();
			}
			if (tripIndex != null) {
				try {
					tripIndex.closeRecordStore();
				}
				catch(Throwable e) {
					
				}
			}
			if (tripStore != null) {
				try {
					tripStore.closeRecordStore();
				}
				catch(Throwable e) {
					
				}
			}
		
		}
		return trips;			
	}
	
	/**
	 * Collects trips whose index timestamp lies in [startDate, endDate], both ends inclusive: with
	 * 100 and 200, a date of 200 is kept and 201 is not. Old-format records carry no date, stay at
	 * Long.MIN_VALUE and never match. A malformed number in an index record is rethrown and ends
	 * the whole pass with the trips gathered so far.
	 */
	public static Vector getTripsByDate(long startDate, long endDate)  {
		Vector tripIds = new Vector();
		Vector trips = new Vector();
		RecordStore tripIndex = null;
		RecordStore tripStore = null;
		RecordEnumeration re = null;
		try
		{			
			tripIndex = Application.getPlatformProvider().openRecordStore(TRIP_INDEX, true);
			tripStore = Application.getPlatformProvider().openRecordStore(TRIP_STORE, true);
			
			re = tripIndex.enumerateRecords(false);
			
			// Filter the trips based on the startDate and endDate		
			while(re.hasNextElement()) {
				int indexId =re.nextRecordId();
				String s = getTripIndexRecord(tripIndex, indexId);
			
				int indx = s.indexOf('|');
				int id = -1;
				long date = Long.MIN_VALUE;
				
				if (indx != -1) { // new format   "id"|"date"
					try {
						id = Integer.parseInt(s.substring(0, indx));
						date = Long.parseLong(s.substring(indx + 1));
					} catch (NumberFormatException nfe) {
						Debug.debugWrite("Trip setIdAndTimeStamp nfex" + nfe.toString(), true);
						throw nfe;
					}
				} 
				if (id == -1) { // old format
					id = indexId;
				}
				
				// Compare based on the date
				if (date != Long.MIN_VALUE){
					if ((startDate <= date) && (date <= endDate)) {
						tripIds.addElement(new Integer(id));
					}
				}
				
				// next, go through filtered trips list and deserialize them
				// into a vector to return back
				for(int i = 0; i < tripIds.size(); ++i){
					int tripId = ((Integer) tripIds.elementAt(i)).intValue();
					
					try {
						
						tripRecord = tripStore.getRecord(tripId);
						Trip trip = Trip.deserialize(true, tripRecord, true);			
						trip.setId(tripId);
						trip.setIndexId(indexId);
						trips.addElement(trip);						
					}
					catch (InvalidRecordIDException ire) {
						Debug.debugWrite("getTripsByDate Failed to get trip " + tripId + " from RMS " + ire.toString(), true);
						tripIds.removeElementAt(i);
						try {
							tripIndex.deleteRecord(indexId);
						}
						catch (InvalidRecordIDException irie) {
							Debug.debugWrite("Failed to delete trip index " + indexId + " from RMS " + irie.toString(), true);
						}
					}
					catch(Throwable t) {
						Debug.debugWrite("TM::GTBD Failed to get trip " + tripId + " from RMS"); 
					}
				}		
				Trip.postDeserialization();
				tripRecord = null;
				// only the current index record is handled per pass
				tripIds.removeAllElements();
			}			
		}
		catch(Throwable t) {
			Debug.debugWrite("TM::GTBD Error while retrieving trips from RMS");
		}
		finally {
			if (re != null) {
				re.destroy();
			}
			if (tripIndex != null) {
				try {
					tripIndex.closeRecordStore();
				}
				catch(Throwable e) {
					
				}
			}
			if (tripStore != null) {
				try {
					tripStore.closeRecordStore();
				}
				catch(Throwable e) {
					
				}
			}
		
		}
		return trips;	
	}
	
	/**
	 * Deletes the trip identified by the tripId from RMS
	 * @param tripId
	 */
	public static void deleteTrip(int tripId, int tripIndexId) {
		// The trip is loaded through getTrip before its records are deleted so that its media can
		// still be found afterwards; getTrip puts it in the cache, and removeFromCaches below
		// removes it again. The index record is deleted before the trip record, so if that delete
		// throws, the trip record is left in place.
		RecordStore tripIndex = null;
		RecordStore tripStore = null;
		try
		{			
			tripIndex = Application.getPlatformProvider().openRecordStore(TRIP_INDEX, true);
			tripStore = Application.getPlatformProvider().openRecordStore(TRIP_STORE, true);
			// An unknown trip id is read from the index record, and a mismatch is logged.
			if (tripId == -1) {
				Vector tripIdAndTimestamp = getIdAndTimestamp(tripIndex, tripIndexId);
				int id =((Integer)tripIdAndTimestamp.elementAt(0)).intValue();
				if ((id == -1) || (id != tripId)) {
					Debug.debugWrite("TM deleteTrip data error tripId " + tripId + " id " + id);	
				}
				tripId = id;
			}
			Trip trip = getTrip(tripIndexId, true);
			tripIndex.deleteRecord(tripIndexId);
			tripStore.deleteRecord(tripId);
			
			// Remove it from the trips cache, since we no longer can return it
			removeFromCaches(tripIndexId);		
			
			if (trip != null) {
				if (ConfigurationManager.deleteMediaOnTripDelete.get()) {
					deleteTripMedia(trip); 
				}
			}
		}
		catch(Throwable t) {
			Debug.debugWrite("TM::DT Error while deleting trip from RMS: " + t.toString());
		}
		finally {
			if (tripIndex != null) {
				try {
					tripIndex.closeRecordStore();
				}
				catch(Throwable t) {
					Debug.debugWrite("TM::DT unable to close trip index record store: " + t.toString());
				}
			}
			if (tripStore != null) {
				try {
					tripStore.closeRecordStore();
				}
				catch(Throwable t) {
					Debug.debugWrite("TM::DT unable to close trip store record store: " + t.toString());
				}		
			}
		}	
		tripRecord = null;
	}
	
	/**
	 * Clears the full-trip and index-string caches and their recency keys for one index id; each
	 * deletion of an index record in this class calls it so cached copies of the removed record
	 * are not returned later.
	 */
	public static void removeFromCaches(int tripIndexId) {
		tripCache.remove(tripIndexId + "");
		tripCacheVector.removeElement(tripIndexId + "");
		tripIndexCache.remove(tripIndexId + "");
		tripIndexCacheVector.removeElement(tripIndexId + "");		
	}
	
	/**
	 * Deletes every trip, or with uploadedOnly only those whose isUploaded is true, reusing a
	 * cached trip when present instead of deserializing. The inner catch ends the loop on the
	 * first failure and logs the last parsed id, so the trips after it remain; postDeserialization
	 * still runs afterwards.
	 */
	public static void deleteAllTrips(boolean uploadedOnly) {
		RecordStore tripIndex = null;
		RecordStore tripStore = null;
		RecordEnumeration re = null;
		try
		{			
			tripIndex = Application.getPlatformProvider().openRecordStore(TRIP_INDEX, true);
			tripStore = Application.getPlatformProvider().openRecordStore(TRIP_STORE, true);
			
			int id = -1;			
						
			try {
				
				re = tripIndex.enumerateRecords(false);
				
				while(re.hasNextElement()) 
				{
					// Reset on every pass so that an old-format record falls back to its own index
					// id rather than keeping the previous trip's id.
					id = -1;
					boolean deleteCurrent = false;
					int indexId = re.nextRecordId();
					String s = getTripIndexRecord(tripIndex, indexId);
					int indx = s.indexOf('|');
					
					// Only the id part is parsed here; the date is not needed for this deletion.
					if (indx != -1) { // new format   "id"|"date"
						try {
							id = Integer.parseInt(s.substring(0, indx));
						} catch (NumberFormatException nfe) {
							Debug.debugWrite("Trip setIdAndTimeStamp nfex" + nfe.toString(), true);
							throw nfe;
						}
					} 
					if (id == -1) { // old format
						id = indexId;
					}
					Trip trip = null;
					if (tripCache.containsKey(indexId  + "")) {
						trip = (Trip)tripCache.get(indexId + "");
					}
					else {	
						tripRecord = tripStore.getRecord(id);
						trip = Trip.deserialize(true, tripRecord);	
						trip.setId(id);
						trip.setIndexId(indexId);
					}
					
					if (uploadedOnly) {
						if (trip.isUploaded() ) {							
							deleteCurrent = true;
						}
					}
					else {
						deleteCurrent = true;
					}
					
					// Both records are deleted and the caches cleared before any media is touched,
					// so a media failure cannot leave a half-deleted trip.
					if (deleteCurrent) {
						tripIndex.deleteRecord(indexId);
						tripStore.deleteRecord(id);
						removeFromCaches(indexId);
						if (trip != null) {
							if (ConfigurationManager.deleteMediaOnTripDelete.get()) {
								deleteTripMedia(trip);
							}
						}
					}
					
				}
			}
			catch(Throwable t) {
				Debug.debugWrite("TM::DAT Failed to delete trip " + id + " from RMS"); 
			}
			
			Trip.postDeserialization();	
		}
		catch(Throwable t) {
			Debug.debugWrite("TM::DAT Error while deleting trips from RMS"); 
		}
		finally {
			if (re != null) {
				re.destroy();
			}
			if (tripIndex != null) {
				try {
					tripIndex.closeRecordStore();
				}
				catch(Throwable e) {
					
				}
			}
			if (tripStore != null) {
				try {
					tripStore.closeRecordStore();
				}
				catch(Throwable e) {
					
				}
			}
		
		}
		tripRecord = null;
		
	}
	
	/**
	 * Deletes the media file of each point that has one through the platform provider; an
	 * IOException is logged and the loop continues with the next point.
	 */
	private static void deleteTripMedia(Trip trip) {
		for (int i=0; i < trip.getPoints().size(); i++) {
			PointOfInterest pointOfInterest = (PointOfInterest) trip.getPoints().elementAt(i);
		
			if(pointOfInterest.getMedia() != null) {
				Media media = pointOfInterest.getMedia();
	    		try {
					Application.getPlatformProvider().deleteFile(media.getFilename());	    			
				} catch (IOException e) {
					Debug.debugWrite("TM:deleteTripMedia Unable to delete File: " + media.getFilename() +
							" from TripId=" + trip.getId() + " Name= " + trip.getName());	    			
				}
			} 		
		}
	}
	
	/**
	 * Deletes all trips whose date is older than cutoffDate
	 * @param cutoffDate
	 */
	public static void deleteTripsOlderThan(long cutoffDate) {
		// Deletes trips whose timestamp is strictly before cutoffDate: with a cutoff of 1000, a
		// date of 999 is removed and 1000 is kept. Old-format records have no date and are never
		// deleted. A malformed index record is rethrown and ends the whole pass.
		RecordStore tripIndex = null;
		RecordStore tripStore = null;
		RecordEnumeration re = null;
		try
		{			
			tripIndex =  Application.getPlatformProvider().openRecordStore(TRIP_INDEX, true);
			tripStore = Application.getPlatformProvider().openRecordStore(TRIP_STORE, true);
			
			re = tripIndex.enumerateRecords(false);
			
			while(re.hasNextElement())
			{
				int indexId = re.nextRecordId() ;
				String s = getTripIndexRecord(tripIndex, indexId);			
				int indx = s.indexOf('|');
				int id = -1;
				long date = Long.MIN_VALUE;
				
				if (indx != -1) { // new format   "id"|"date"
					try {
						id = Integer.parseInt(s.substring(0, indx));
						date = Long.parseLong(s.substring(indx + 1));
					} catch (NumberFormatException nfe) {
						Debug.debugWrite("Trip setIdAndTimeStamp nfex" + nfe.toString(), true);
						throw nfe;
					}
				} 
				if (id == -1) { // old format
					id = indexId;
				}
				// Just compare based on the date
				if (date != Long.MIN_VALUE) {
					// check if it's older
					if(date < cutoffDate){
						Trip trip = null;
						try {								
							
							if (tripCache.containsKey(indexId + "")) {
								trip = (Trip)tripCache.get(indexId + "");
							}
							else {
								tripRecord = tripStore.getRecord(id);
				                trip = Trip.deserialize(true, tripRecord);
				                trip.setId(id);
				                trip.setIndexId(indexId);
							}
							
							// If the trip record is missing, getRecord throws before trip is
							// assigned, so trip stays null and no media is deleted, but the
							// separate try below still removes the index record.
							tripStore.deleteRecord(id);
						}
						catch (InvalidRecordIDException ire) {
							Debug.debugWrite("TM::DTOTdeleteTripsOlderThan Failed to delete trip " + id + " from RMS"); 
						}
						try {
							tripIndex.deleteRecord(indexId);
						}
						catch (InvalidRecordIDException ire1) {
							Debug.debugWrite("TM::DTOTdeleteTripsOlderThan Failed to delete tripIndex " + indexId + " from RMS"); 
						}
						
						removeFromCaches(indexId);
						 						
						if (trip != null) {
							if (ConfigurationManager.deleteMediaOnTripDelete.get()) {
								deleteTripMedia(trip);
							}
						}
					}
				}
			}
		}
		catch(Throwable t) {
			Debug.debugWrite("TM::DTOT Error while deleting trips from RMS"); 
		}
		finally {
			if (re != null) {
				re.destroy();
			}
			if (tripIndex != null) {
				try {
					tripIndex.closeRecordStore();
				}
				catch(Throwable e) {
					
				}
			}
			if (tripStore != null) {
				try {
					tripStore.closeRecordStore();
				}
				catch(Throwable e) {
					
				}
			}
		
		}
		tripRecord = null;
	}
	
	/**
	 * Removes the GPS data from every trip in the Record Store
	 */
	public static void removeGpsDataFromAllTrips() {
		
		// For each listed trip, loads the full version, strips its GPS data through the trip's own
		// removeGpsData, and then drops both cache entries so later reads go back to the stores. A
		// throw stops the remaining trips.
		try {			
			Vector trips = getAllTrips();
			int size = trips.size();
			Trip trip = null;
			for(int i=0; i < size; i++) {

				trip = (Trip)trips.elementAt(i);
				trip = trip.getFullTrip();
				trip.removeGpsData();
				removeFromCaches(trip.getIndexId());
			}
		}
		catch(Throwable t) {
			Debug.debugWrite("TM::RGDFAT Thrown: " + t);
		}
	}
	
	/**
	 * Returns the size of the trip record store, which is the total size
	 * all the Trip objects occupy in RMS
	 */
	public static int getTripRecordsSize() {
		// Opens the trip store with the create flag true and returns 0 when opening or sizing
		// fails.
		int size = 0;
		RecordStore tripStore = null;
		try {			
			tripStore = Application.getPlatformProvider().openRecordStore(RMSTripManager.TRIP_STORE, true);	
			size = tripStore.getSize();
		}
		catch(Throwable t) {
			Debug.debugWrite("TM::GTRI Error while calculating trip store size: " + t.getMessage());
		} 
		finally {
			if (tripStore != null) {
				try {
					tripStore.closeRecordStore();
				}
				catch(Throwable t) {
					
				}
			}
		}
		return size;
	}
	
	/**
	 * This function goes over the contents of the record store and collects the server ids of
	 * all the trips persisted in the RMS store
	 * @return int, an array of all the ids, or an int-array with incorrect data, as returned by an exception
	 */
	public static int[] getPersistedIdNumbers() {		
		// The array is sized from the index record count and filled with server ids from
		// getAllTrips; the loop ends when Vector.elementAt or the array write throws
		// ArrayIndexOutOfBoundsException. If fewer trips are readable than index records exist,
		// the tail stays 0: 5 records with 3 readable trips give [s1, s2, s3, 0, 0].
		int[] persistedIdNumbers = new int[RMSTripManager.getNumTrips()];
		int index = 0;
		
		try {
			
			Vector trips = RMSTripManager.getAllTrips();
			Trip trip;
			
			while(true) {
				
				trip = (Trip)trips.elementAt(index);
				persistedIdNumbers[index] = trip.getServerId();
				index++;
			}
			
		}
		catch(ArrayIndexOutOfBoundsException e) {
			// the loop ends here once the index runs past the trips
		}
		catch(Throwable t) {
			Debug.debugWrite("TM::RGDFAT Thrown: " + t);
		}
		return 	persistedIdNumbers;
	}
	
	/**
	 * This method returns the meta-data related to a trip (Trip ID and Timestamp)
	 * This is stored as a formatted string of the Trip ID and Timestamp separated 
	 * by a '|' character, i.e. {tripId}|{timestamp}; 
	 * This information is retrieved from the the RMS record store based on 
	 * the record ID passed into the function 
	 * @param anIndexId - The Trip Index ID whose meta-data has to be returned
	 * @return the meta-data related to the trip, as a Vector, with Trip ID in the first index and Timestamp in the second
	 */
	public static Vector getIdAndTimestamp(RecordStore tripIndex, int anIndexId) throws RecordStoreException {
		
		// Always returns two elements: "17|1234" gives [17, 1234], and the old format "1234" gives
		// [-1, 1234]. A malformed number is logged and the unchecked NumberFormatException is
		// rethrown to the caller.
		Vector data = new Vector(2);
			String s = getTripIndexRecord(tripIndex, anIndexId);
			int indx = s.indexOf('|');
			if (indx != -1) { // new format   "id"|"date"
				try {
					data.addElement(new Integer( Integer.parseInt(s.substring(0, indx))));
					data.addElement(new Long(Long.parseLong(s.substring(indx + 1))));
					
				} catch (NumberFormatException nfe) {
					Debug.debugWrite("Trip setIdAndTimeStamp nfex" + nfe.toString(), true);
					throw nfe;
				}
			} else { // old format
				try {
					data.addElement(new Integer( -1));  // trip id unknown
					data.addElement(new Long(Long.parseLong(s))); // timestamp
				} catch (NumberFormatException nfe) {
					Debug.debugWrite("Trip setIdAndTimeStamp nfex" + nfe.toString(), true);
					throw nfe;
				}
			}
		
		return data;
	}
	
	
	/**
	 * Recently read index strings, keyed by index id as a string, with keys kept from least to
	 * most recently used; at most 30 are held.
	 */
	private static final int TRIP_INDEX_CACHE_SIZE = 30;
	private static final Hashtable tripIndexCache = new Hashtable();
	private static final Vector tripIndexCacheVector = new Vector();
	
	/**
	 * Returns the record from the trip index record store as a string,
	 * using a small cache of recently read records.
	 * @param tripIndex
	 * @return
	 * @throws RecordStoreException
	 */
	public static String getTripIndexRecord(RecordStore tripIndex, int anIndexId) throws RecordStoreException {
		
		// A miss reads the record, turns its bytes into a String with the platform default charset
		// and caches it; a failed read caches nothing and rethrows. A hit returns the stored
		// string, so the cache is keyed by index id alone and not by which store is passed in.
		String s = (String)tripIndexCache.get(anIndexId + ""); 
		
		if (s == null) {
			try {
				s = new String(tripIndex.getRecord(anIndexId));
				tripIndexCache.put(anIndexId + "" ,s);
			}
			catch (RecordStoreException e) {
				
				Debug.debugWrite("Trip getIdAndTimestamp ex: " + e.toString());
				throw e;
			}
		}
		else {
			Debug.debugWrite("getTripIndexRecord  cache hit for " + anIndexId);
		}
		
		// Every lookup moves its key to the most recent end, and the oldest keys are evicted until
		// at most TRIP_INDEX_CACHE_SIZE remain.
		tripIndexCacheVector.removeElement(anIndexId + "");
		tripIndexCacheVector.addElement(anIndexId + "" );
		
		while (tripIndexCacheVector.size() > TRIP_INDEX_CACHE_SIZE) {
			String key = (String)tripIndexCacheVector.elementAt(0);
			tripIndexCache.remove(key);
			tripIndexCacheVector.removeElementAt(0);			
		}
		
		return s;		
	}
}
