/*
 * Asks for the products inside one trip pack, named by the pack's product id, and parses the
 * answer with GetInAppTripProducts.readProducts.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;

import java.util.Map;
import java.util.Vector;

/**
 * Lists the trip products a trip pack holds.
 */
public class GetInAppTripProductsForTripPack extends RestAPIMethod {
    private final int productId;
    /**
     * Null until readResponse has run; then the pack's products in answer order.
     */
    private Vector<InAppTripProduct> products;

    public GetInAppTripProductsForTripPack(RestAPISuccessFailureListener listener, int productId) {
        super(listener);
        this.productId = productId;
    }

    public Vector<InAppTripProduct> getProducts() {
        return products;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("productId", Integer.toString(productId));
    }

    @Override
    protected void readResponse(Node response) {
        // Sharing the parser keeps pack listings and product listings alike, field for field.
        products = GetInAppTripProducts.readProducts(response);
    }
}
