/*
 * A REST call that asks the server to delete one trip, named by its server id and sent with the
 * user id; it reads no response fields.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Map;

/**
 * Deletes one of the user's server trips.
 */
public class DeleteTrip extends RestAPIMethod {
    private final int serverTripId;

    public DeleteTrip(RestAPISuccessFailureListener listener, int serverTripId) {
        super(listener);
        this.serverTripId = serverTripId;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("userId", userId());
        // Sends the server trip id, not the local one.
        params.put("tripId", Integer.toString(serverTripId));
    }
}
