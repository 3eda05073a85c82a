/*
 * Asks the server to make one of the current user's trips public, by its server id.
 * ShareTripWithNetworks extends it and adds a networks parameter after calling this addParameters.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Map;

/**
 * Makes one of the user's server trips public.
 */
public class ShareTrip extends RestAPIMethod {
    private final Trip trip;

    public ShareTrip(RestAPISuccessFailureListener listener, Trip trip) {
        super(listener);
        this.trip = trip;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("userId", userId());
        // The trip must already carry a server id.
        params.put("tripId", Integer.toString(trip.getServerId()));
    }
}
