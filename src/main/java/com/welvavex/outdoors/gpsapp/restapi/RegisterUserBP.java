/*
 * Sends a new account's username, password, optional email and state or region code, and
 * newsletter choice, then reads back the new user id. The two setters must be called before the
 * request is built, because addParameters reads email and stateOrRegionCode at that point.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Map;

/**
 * Registers a new Backpacker user on the server; answers the new user's id.
 */
public class RegisterUserBP extends RestAPIMethod {
    private final String username;
    private final String password;
    private final boolean newsletterOptIn;
    private String email;
    private String stateOrRegionCode;
    /**
     * Holds -1 until an answer is read.
     */
    private long userId = -1;

    public RegisterUserBP(RestAPISuccessFailureListener listener, String username, String password, boolean newsletterOptIn) {
        super(listener);
        this.username = username;
        this.password = password;
        this.newsletterOptIn = newsletterOptIn;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setStateOrRegionCode(String stateOrRegionCode) {
        this.stateOrRegionCode = stateOrRegionCode;
    }

    public long getUserId() {
        return userId;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("username", username);
        params.put("password", password);
        params.put("email", email);
        params.put("state", stateOrRegionCode);
        // Sent as the text "true" or "false".
        params.put("newsletter", Boolean.toString(newsletterOptIn));
    }

    @Override
    protected void readResponse(Node response) {
        // The int read from the answer widens to long.
        userId = response.intValue("userId", -1);
    }
}
