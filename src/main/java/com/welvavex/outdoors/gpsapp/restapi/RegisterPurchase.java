package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Registers a purchase of an in-app product for a user on the server. The store's signed purchase data
 * travels as the body.
 */
public class RegisterPurchase extends RestAPIMethod {
    private final long userId;
    private final int productId;
    private final String jsonData;
    private final String signature;
    private final long expiration;

    /**
     * @param expiration the purchase's end in seconds since the epoch, or -1 for none.
     */
    public RegisterPurchase(long userId, int productId, String jsonData, String signature, long expiration) {
        super(null);
        this.userId = userId;
        this.productId = productId;
        this.jsonData = jsonData;
        this.signature = signature;
        this.expiration = expiration;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("userId", Long.toString(userId));
        params.put("productId", Integer.toString(productId));
        params.put("signature", signature);
        params.put("expiration", Long.toString(expiration));
    }

    @Override
    protected byte[] getRequestBody() {
        return (jsonData == null ? "" : jsonData).getBytes(StandardCharsets.UTF_8);
    }
}
