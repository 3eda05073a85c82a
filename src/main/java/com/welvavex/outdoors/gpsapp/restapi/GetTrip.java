/*
 * Downloads one trip of the current user by its server id and decodes it. readTrip is also the
 * shared decoder that FindTrips, GetInAppProductContent and GetTripListByDate apply to every trip
 * element.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.Map;

/**
 * Downloads a server trip (the user's own, or a public one).
 */
public class GetTrip extends RestAPIMethod {
    private final int serverTripId;
    private Trip trip;

    public GetTrip(RestAPISuccessFailureListener listener, int serverTripId) {
        super(listener);
        this.serverTripId = serverTripId;
    }

    public Trip getTrip() {
        return trip;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("userId", userId());
        params.put("tripId", Integer.toString(serverTripId));
    }

    @Override
    protected void readResponse(Node response) throws WelvavexException {
        // An answer without a trip element raises the errorTripMissing message instead of leaving
        // trip null for the caller.
        Node data = response.child("trip");
        if (data == null) {
            throw new WelvavexException(ResourceManager.getString("errorTripMissing"));
        }
        trip = readTrip(data);
    }

    /**
     * The trip in an element of an answer (base64 of its record).
     */
    static Trip readTrip(Node data) throws WelvavexException {
        try {
            // A record that fails to deserialize surfaces as a WelvavexException with the
            // errorServerResponse text plus the IOException's text, so callers handle one
            // exception type.
            return Trip.deserialize(data.bytes());
        } catch (IOException e) {
            throw new WelvavexException(ResourceManager.getString("errorServerResponse"), e.toString());
        }
    }
}
