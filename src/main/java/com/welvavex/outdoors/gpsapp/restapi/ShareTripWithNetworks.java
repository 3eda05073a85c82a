package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Map;

/**
 * Makes one of the user's server trips public and posts it to the networks the trip's flags 4 and 6 name.
 */
public class ShareTripWithNetworks extends ShareTrip {
    private final Trip trip;

    public ShareTripWithNetworks(RestAPISuccessFailureListener listener, Trip trip) {
        super(listener, trip);
        this.trip = trip;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        super.addParameters(params);
        String networks = trip.getFlag(4) ? "4" : "";
        if (trip.getFlag(6)) {
            networks += networks.length() > 0 ? ",6" : "6";
        }
        params.put("networks", networks);
    }
}
