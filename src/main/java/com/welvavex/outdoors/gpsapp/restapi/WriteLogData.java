/*
 * Posts a log document as the request body, encoded as UTF-8, with no parameters and no answer
 * parsing.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.nio.charset.StandardCharsets;

/**
 * Sends the application's logs (a <logs> XML document) to the server.
 */
public class WriteLogData extends RestAPIMethod {
    private final String logXml;

    public WriteLogData(RestAPISuccessFailureListener listener, String logXml) {
        super(listener);
        this.logXml = logXml;
    }

    @Override
    protected byte[] getRequestBody() {
        // A null logXml throws NullPointerException here.
        return logXml.getBytes(StandardCharsets.UTF_8);
    }
}
