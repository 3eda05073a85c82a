// Stand-in for the License Verification Library's (LVL) com.android.vending.licensing.ServerManagedPolicy
// (old LVL form); only the members the app calls. It never reaches a licence server: access is allowed
// only after a LICENSED response has been processed by this policy.
package com.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerManagedPolicy implements Policy {
    private static final String PREFS_FILE = "com.android.vending.licensing.ServerManagedPolicy";

    protected LicenseResponse mLastResponse = LicenseResponse.RETRY;
    protected PreferenceObfuscator mPreferences;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mPreferences = new PreferenceObfuscator(sp, obfuscator);
    }

    public void processServerResponse(LicenseResponse response, ResponseData rawData) {
        mLastResponse = response;
    }

    public boolean allowAccess() {
        return LicenseResponse.LICENSED.equals(mLastResponse);
    }

    public boolean denyAccess() {
        return LicenseResponse.NOT_LICENSED.equals(mLastResponse);
    }
}
