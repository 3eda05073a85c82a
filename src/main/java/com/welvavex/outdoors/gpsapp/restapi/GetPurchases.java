/*
 * Lists a user's registered purchases, reading each purchase element into a two-slot int array of
 * product id and expiration.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;

import java.util.Map;
import java.util.Vector;

/**
 * Lists the purchases registered on the server for a user.
 */
public class GetPurchases extends RestAPIMethod {
    private final long userId;
    private Vector<int[]> purchases;

    public GetPurchases(long userId) {
        // No listener is passed, and the user id comes from the constructor rather than from
        // userId() as in the trip methods.
        super(null);
        this.userId = userId;
    }

    /**
     * Each {productId, expiration in seconds since the epoch or -1}.
     */
    public Vector<int[]> getPurchases() {
        return purchases;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("userId", Long.toString(userId));
    }

    @Override
    protected void readResponse(Node response) {
        // Built fully before assignment, so getPurchases stays null until a whole answer has been
        // read.
        Vector<int[]> list = new Vector<int[]>();
        for (Node purchase : response.all("purchase")) {
            list.addElement(new int[] {purchase.intValue("productId", -1), purchase.intValue("expiration", -1)});
        }
        purchases = list;
    }
}
