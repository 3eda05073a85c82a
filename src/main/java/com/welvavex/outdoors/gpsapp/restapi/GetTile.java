package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Map;

/**
 * Downloads one map tile image, named by its quadkey and map type.
 */
public class GetTile extends RestAPIMethod {
    private final int tileX;
    private final int tileY;
    private final int tileZ;
    private final char mapType;
    private byte[] tileData;

    public GetTile(RestAPISuccessFailureListener listener, int tileX, int tileY, int zoom, char mapType) {
        super(listener);
        this.tileX = tileX;
        this.tileY = tileY;
        this.tileZ = zoom;
        this.mapType = mapType;
    }

    /**
     * The encoded image, or null when the download failed.
     */
    public byte[] getTileData() {
        return tileData;
    }

    public int getTileX() {
        return tileX;
    }

    public int getTileY() {
        return tileY;
    }

    public int getTileZ() {
        return tileZ;
    }

    public char getMapType() {
        return mapType;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        // quadkey: one digit per zoom level, from the top bit of x (1) and y (2)
        StringBuilder quadKey = new StringBuilder();
        for (int i = tileZ; i > 0; i--) {
            int mask = 1 << (i - 1);
            int digit = ((tileX & mask) != 0 ? 1 : 0) + ((tileY & mask) != 0 ? 2 : 0);
            quadKey.append(digit);
        }
        params.put("quadkey", quadKey.toString());
        params.put("type", String.valueOf(mapType));
    }

    @Override
    protected void readData(byte[] data) {
        tileData = data;
    }
}
