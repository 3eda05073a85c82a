package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * Uploads a trip (in its record format) as a new server trip of the user. On success the trip and
 * its points carry their server ids.
 */
public class SaveTrip extends RestAPIMethod {
    private final Trip trip;

    public SaveTrip(RestAPISuccessFailureListener listener, Trip trip) {
        super(listener);
        this.trip = trip;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("userId", userId());
    }

    @Override
    protected byte[] getRequestBody() throws WelvavexException {
        try {
            return trip.serialize();
        } catch (IOException e) {
            throw new WelvavexException(ResourceManager.getString("error_trip_upload"), e.toString());
        }
    }

    @Override
    protected void readResponse(Node response) {
        trip.setServerId(response.intValue("tripId", -1));
        // the server answers the ids of the trip's points in their order
        Vector<Node> pointIds = response.all("pointId");
        Vector points = trip.getPoints();
        for (int i = 0; i < pointIds.size() && i < points.size(); i++) {
            ((PointOfInterest) points.elementAt(i)).setServerId(Integer.parseInt(pointIds.elementAt(i).text));
        }
    }
}
