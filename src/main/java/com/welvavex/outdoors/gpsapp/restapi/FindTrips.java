/*
 * Builds a paged trip search from text, activity, distance, duration, difficulty and
 * distance-from-a-point filters, then reads back one page of trips and the total match count. The
 * constructor only stores its arguments. addParameters turns them into named request parameters,
 * and readResponse fills results and resultNum for the two getters. Each trip element is decoded
 * by GetTrip.readTrip, the same decoder the other trip downloads use.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Map;
import java.util.Vector;

/**
 * Searches the public trips on the server; answers one page of results and the number of all matches.
 * Empty or null filters are not applied; distances are in metres.
 */
public class FindTrips extends RestAPIMethod {
    private final String search;
    private final int fromIndex;
    /**
     * Inclusive end of the page, as the constructor's parameter name says: fromIndex 0 with
     * toIndex 9 spans ten positions.
     */
    private final int toIndex;
    private final Activity[] activities;
    private final String minDist;
    private final String maxDist;
    private final String minDur;
    private final String maxDur;
    private final String minDif;
    private final String maxDif;
    private final String maxDistFromMe;
    private final String lat;
    private final String lon;
    /**
     * Starts as an empty vector and is only ever replaced by another vector, so getResults never
     * returns null.
     */
    private Vector<Trip> results = new Vector<Trip>();
    private int resultNum;

    public FindTrips(RestAPISuccessFailureListener listener, String search, int fromIndex, int toIndexInclusive,
            Activity[] activities, String minDist, String maxDist, String minDur, String maxDur,
            String minDif, String maxDif, String maxDistFromMe, String lat, String lon) {
        super(listener);
        this.search = search;
        this.fromIndex = fromIndex;
        this.toIndex = toIndexInclusive;
        this.activities = activities;
        this.minDist = minDist;
        this.maxDist = maxDist;
        this.minDur = minDur;
        this.maxDur = maxDur;
        this.minDif = minDif;
        this.maxDif = maxDif;
        this.maxDistFromMe = maxDistFromMe;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * The page of matching trips, each with its server id.
     */
    public Vector<Trip> getResults() {
        return results;
    }

    /**
     * The number of all matches on the server.
     */
    public int getResultNum() {
        return resultNum;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("search", search);
        params.put("from", Integer.toString(fromIndex));
        params.put("to", Integer.toString(toIndex));
        // A null array sends no activities parameter at all, while an empty array sends an empty
        // string.
        if (activities != null) {
            StringBuilder ids = new StringBuilder();
            for (Activity activity : activities) {
                // Comma-joins the ids with no leading comma: ids 2 and 5 become "2,5".
                ids.append(ids.length() > 0 ? "," : "").append(activity.getId());
            }
            params.put("activities", ids.toString());
        }
        params.put("minDist", minDist);
        params.put("maxDist", maxDist);
        params.put("minDur", minDur);
        params.put("maxDur", maxDur);
        params.put("minDif", minDif);
        params.put("maxDif", maxDif);
        params.put("maxDistFromMe", maxDistFromMe);
        params.put("lat", lat);
        params.put("lon", lon);
    }

    @Override
    protected void readResponse(Node response) throws WelvavexException {
        resultNum = response.intValue("resultNum", 0);
        // Decoded into a fresh vector that is assigned only after every trip has decoded, so if
        // readTrip throws part way, the previous results stay instead of a partial page.
        Vector<Trip> trips = new Vector<Trip>();
        for (Node data : response.all("trip")) {
            trips.addElement(GetTrip.readTrip(data));
        }
        results = trips;
    }
}
