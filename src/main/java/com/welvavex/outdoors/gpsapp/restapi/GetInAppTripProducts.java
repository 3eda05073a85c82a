/*
 * Asks the server for a page of in-app products and turns each product element of the answer into
 * an InAppTripProduct. addParameters sends the comma-joined types, the sort order, and the page
 * size and start. readResponse hands off to readProducts, which GetInAppTripProductsForTripPack
 * also uses, so both answers are parsed the same way.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;

import java.util.Map;
import java.util.Vector;

/**
 * Lists in-app products of the given types, in the given order ("MostRecent"), one page of them.
 */
public class GetInAppTripProducts extends RestAPIMethod {
    private final Vector<String> productTypes;
    private final String sortOrder;
    private final int maxCount;
    private final int startIndex;
    /**
     * Null until readResponse has run.
     */
    private Vector<InAppTripProduct> products;

    public GetInAppTripProducts(RestAPISuccessFailureListener listener, Vector<String> productTypes, String sortOrder,
            int maxCount, int startIndex) {
        super(listener);
        this.productTypes = productTypes;
        this.sortOrder = sortOrder;
        this.maxCount = maxCount;
        this.startIndex = startIndex;
    }

    public Vector<InAppTripProduct> getProducts() {
        return products;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        // Joins the types with commas, so types A and B become "A,B". An empty vector sends an
        // empty string, and a null vector throws NullPointerException in the loop.
        StringBuilder types = new StringBuilder();
        for (String type : productTypes) {
            types.append(types.length() > 0 ? "," : "").append(type);
        }
        params.put("types", types.toString());
        params.put("sort", sortOrder);
        params.put("max", Integer.toString(maxCount));
        params.put("start", Integer.toString(startIndex));
    }

    @Override
    protected void readResponse(Node response) {
        products = readProducts(response);
    }

    /**
     * The <product> elements of an answer.
     */
    static Vector<InAppTripProduct> readProducts(Node response) {
        // Each product element yields one InAppTripProduct, in answer order; numbers are read with
        // intValue or doubleValue and text with value. An answer with no product elements gives an
        // empty vector, never null.
        Vector<InAppTripProduct> products = new Vector<InAppTripProduct>();
        for (Node node : response.all("product")) {
            InAppTripProduct product = new InAppTripProduct();
            product.setProductId(node.intValue("productId", -1));
            product.setName(node.value("name"));
            product.setDescription(node.value("description"));
            product.setProductSku(node.value("sku"));
            product.setProductType(node.value("type"));
            product.setTripCount(node.intValue("tripCount", 0));
            product.setMediaObjectId(node.intValue("mediaId", -1));
            product.setUsdPrice(node.doubleValue("price", 0));
            product.setTag1(node.value("tag1"));
            product.setTag2(node.value("tag2"));
            product.setTag3(node.value("tag3"));
            products.addElement(product);
        }
        return products;
    }
}
