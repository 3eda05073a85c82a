package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.util.Map;

/**
 * Tells the server about a video already uploaded to YouTube, as media of a server trip. On success the
 * media carries its server id.
 */
public class AddYoutubeMedia extends RestAPIMethod {
    private final Media media;
    private final int serverTripId;
    private final String youTubeMediaId;

    public AddYoutubeMedia(RestAPISuccessFailureListener listener, Media media, int serverTripId, String youTubeMediaId) {
        super(listener);
        this.media = media;
        this.serverTripId = serverTripId;
        this.youTubeMediaId = youTubeMediaId;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("userId", userId());
        params.put("tripId", Integer.toString(serverTripId));
        params.put("type", media.getType());
        params.put("contentType", media.getContentType());
        params.put("youtubeId", youTubeMediaId);
    }

    @Override
    protected void readResponse(Node response) {
        media.setServerId(response.intValue("mediaId", -1));
    }
}
