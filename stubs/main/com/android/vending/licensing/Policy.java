// Stand-in for the Android License Verification Library (LVL) interface com.android.vending.licensing.Policy
// (old LVL form with the LicenseResponse enum); only the members the app calls.
package com.android.vending.licensing;

public interface Policy {

    enum LicenseResponse {
        LICENSED, NOT_LICENSED, RETRY
    }
}
