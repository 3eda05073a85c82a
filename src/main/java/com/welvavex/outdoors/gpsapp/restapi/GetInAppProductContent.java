/*
 * Requests the content of one in-app product by its id and decodes each trip element of the answer
 * with GetTrip.readTrip into productContent.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Map;
import java.util.Vector;

/**
 * Downloads the content of an in-app product: its trip (or, for a pack, the trips it holds).
 */
public class GetInAppProductContent extends RestAPIMethod {
    private final int productId;
    /**
     * Null until an answer has been read; after that, a vector of Trip, though untyped in its
     * declaration and getter.
     */
    private Vector productContent;

    public GetInAppProductContent(RestAPISuccessFailureListener listener, int productId) {
        super(listener);
        this.productId = productId;
    }

    /**
     * The product's trips (Trip).
     */
    public Vector getProductContent() {
        return productContent;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("productId", Integer.toString(productId));
    }

    @Override
    protected void readResponse(Node response) throws WelvavexException {
        // Filled before assignment, so a decoding failure leaves productContent unchanged rather
        // than half-filled.
        Vector<Trip> trips = new Vector<Trip>();
        for (Node data : response.all("trip")) {
            trips.addElement(GetTrip.readTrip(data));
        }
        productContent = trips;
    }
}
