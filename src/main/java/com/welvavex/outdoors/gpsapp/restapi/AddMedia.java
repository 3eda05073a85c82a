/*
 * Uploads one media file's bytes for a trip already on the server. The overridden hooks send the
 * user, the server trip id, the media type and the content type as parameters, read the local file
 * as the request body, and copy the mediaId from the reply onto the Media object.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.net.Uri;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Uploads a media file of a server trip. On success the media carries its server id.
 */
public class AddMedia extends RestAPIMethod {
    private final Media media;
    private final int serverTripId;

    public AddMedia(RestAPISuccessFailureListener listener, Media media, int serverTripId) {
        super(listener);
        this.media = media;
        this.serverTripId = serverTripId;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("userId", userId());
        // This must be the server trip id; a local trip id would not name a server trip.
        params.put("tripId", Integer.toString(serverTripId));
        params.put("type", media.getType());
        params.put("contentType", media.getContentType());
    }

    /**
     * The media file, named by a content:// or file:// address or a path.
     */
    @Override
    protected byte[] getRequestBody() throws WelvavexException {
        String filename = media.getFilename();
        try {
            Uri uri = Uri.parse(filename);
            InputStream in = uri.getScheme() == null ? new FileInputStream(filename)
                    : Application.getPlatformProvider().getContext().getContentResolver().openInputStream(uri);
            return readAll(in);
        } catch (IOException e) {
            // Any IOException, including FileNotFoundException for a missing file, becomes a
            // WelvavexException that carries a localized message and the original exception text.
            throw new WelvavexException(ResourceManager.getString("errorMediaFileUnreadable"), e.toString());
        }
    }

    @Override
    protected void readResponse(Node response) {
        // The -1 fallback passed to intValue matches the value that Media starts with before it
        // has a server id.
        media.setServerId(response.intValue("mediaId", -1));
    }
}
