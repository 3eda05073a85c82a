package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

import java.util.Map;

/**
 * Links uploaded media to a point of a server trip; a point the server does not have yet is added to
 * the trip. On success the point carries its server id.
 */
public class AddPoi extends RestAPIMethod {
    private final PointOfInterest poi;
    private final int serverTripId;
    private final int mediaServerId;

    public AddPoi(RestAPISuccessFailureListener listener, PointOfInterest poi, int serverTripId, int mediaServerId) {
        super(listener);
        this.poi = poi;
        this.serverTripId = serverTripId;
        this.mediaServerId = mediaServerId;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("userId", userId());
        params.put("tripId", Integer.toString(serverTripId));
        params.put("pointId", Integer.toString(poi.getServerId()));
        params.put("mediaId", Integer.toString(mediaServerId));
        params.put("name", poi.getName());
        params.put("description", poi.getDescription());
        params.put("lat", Double.toString(poi.getLatitude()));
        params.put("lon", Double.toString(poi.getLongitude()));
    }

    @Override
    protected void readResponse(Node response) {
        poi.setServerId(response.intValue("pointId", -1));
    }
}
