/*
 * Fetches the server ids of the current user's trips, reading the text of each tripId element as
 * an Integer.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Map;
import java.util.Vector;

/**
 * Lists the server ids of the user's trips.
 */
public class GetTripListIDs extends RestAPIMethod {
    /**
     * Null until readResponse completes.
     */
    private Vector tripIds;

    public GetTripListIDs(RestAPISuccessFailureListener listener) {
        super(listener);
    }

    /**
     * Integer server ids.
     */
    public Vector getTripIds() {
        return tripIds;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("userId", userId());
    }

    @Override
    protected void readResponse(Node response) {
        Vector<Integer> ids = new Vector<Integer>();
        for (Node id : response.all("tripId")) {
            // Text that is not a decimal integer throws NumberFormatException here. Because ids is
            // assigned only after the loop, tripIds then stays as it was.
            ids.addElement(Integer.valueOf(id.text));
        }
        tripIds = ids;
    }
}
