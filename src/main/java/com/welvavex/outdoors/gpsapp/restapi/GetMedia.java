/*
 * Fetches the raw bytes of one media object in a named size. Unlike the methods that read a Node
 * answer, it overrides readData, so the answer is kept as bytes rather than parsed.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.util.Map;

/**
 * Downloads the data of a server media object in a given size (e.g. "Size97x97").
 */
public class GetMedia extends RestAPIMethod {
    private final Media media;
    private final String sizeName;
    private byte[] data;

    public GetMedia(RestAPISuccessFailureListener listener, Media media, String sizeName) {
        super(listener);
        this.media = media;
        this.sizeName = sizeName;
    }

    public byte[] getData() {
        return data;
    }

    public void clearData() {
        // Lets the caller drop the bytes once used, so a GetMedia that is kept around no longer
        // holds the image.
        data = null;
    }

    @Override
    protected String getMethodName() {
        return "DrawMediaObjectData";
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        // Uses the media's server id, not a local one.
        params.put("mediaObjectID", Integer.toString(media.getServerId()));
        params.put("size", sizeName);
    }

    @Override
    protected void readData(byte[] data) {
        this.data = data;
    }
}
