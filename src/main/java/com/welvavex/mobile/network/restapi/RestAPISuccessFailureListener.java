package com.welvavex.mobile.network.restapi;

/**
 * Hears how a REST call ended: exactly one of the two methods is called (none for a cancelled call).
 */
public interface RestAPISuccessFailureListener {
    void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod);

    void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e);
}
