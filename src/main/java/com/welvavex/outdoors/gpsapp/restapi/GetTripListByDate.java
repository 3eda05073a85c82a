package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Map;
import java.util.Vector;

/**
 * Downloads the user's server trips changed since a date (all of them for a null date), and the
 * server's time of the answer.
 */
public class GetTripListByDate extends RestAPIMethod {
    private final String modifiedSinceDate;
    private Vector tripList;
    private int synchronizedDate;

    /**
     * @param modifiedSinceDate "yyyy-MM-dd'T'HH:mm:ss" in UTC, or null for all trips.
     */
    public GetTripListByDate(RestAPISuccessFailureListener listener, String modifiedSinceDate) {
        super(listener);
        this.modifiedSinceDate = modifiedSinceDate;
    }

    /**
     * The server versions of the trips (Trip).
     */
    public Vector getTripList() {
        return tripList;
    }

    /**
     * The server's time of the answer, in seconds since the epoch.
     */
    public int getSynchronizedDate() {
        return synchronizedDate;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("userId", userId());
        params.put("modifiedSince", modifiedSinceDate);
    }

    @Override
    protected void readResponse(Node response) throws WelvavexException {
        synchronizedDate = response.intValue("synchronizedDate", 0);
        Vector<Trip> trips = new Vector<Trip>();
        for (Node data : response.all("trip")) {
            trips.addElement(GetTrip.readTrip(data));
        }
        tripList = trips;
    }
}
