/*
 * Extends the licensing library's server-managed policy so that the last definite licensing
 * outcome survives between runs. Each server response first records its response code and then
 * goes to the parent policy. allowAccess asks the parent for its decision and then saves an
 * allowed or not-allowed marker in the policy's preferences. isPreviouslyAllowed and denyAccess
 * read only that saved marker.
 */
package com.welvavex.mobile.vending.licensing;

import android.content.Context;

import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ResponseData;
import com.android.vending.licensing.ServerManagedPolicy;

/**
 * Server managed policy that also remembers whether access was previously
 * allowed or denied.
 */
public class WelvavexServerManagedPolicy extends ServerManagedPolicy {
    private static final String PREF_PREVIOUSLY_ALLOWED = "previouslyAllowed"; //$NON-NLS-1$
    private static final String NOT_ALLOWED = "notAllowed"; //$NON-NLS-1$
    private static final String ALLOWED = "allowed"; //$NON-NLS-1$
    private static final String NOT_KNOWN = "notKnown"; //$NON-NLS-1$

    private final int NO_RESPONSE_FROM_SERVER = -1;

    private int lastResponseCode = -2;

    public WelvavexServerManagedPolicy(Context context, Obfuscator obfuscator) {
        super(context, obfuscator);
    }

    @Override
    public void processServerResponse(Policy.LicenseResponse response, ResponseData extras) {
        // A null extras object is recorded as -1 rather than being dereferenced.
        lastResponseCode = (extras != null)? extras.responseCode : NO_RESPONSE_FROM_SERVER;

        super.processServerResponse(response, extras);
    }

    @Override
    public boolean allowAccess() {
        boolean allow = super.allowAccess();

        // Only LICENSED and NOT_LICENSED overwrite the saved marker. Any other response leaves the
        // earlier outcome in place. Each write is committed at once so the marker persists.
        if (mLastResponse.equals(Policy.LicenseResponse.LICENSED)) {
            mPreferences.putString(PREF_PREVIOUSLY_ALLOWED, ALLOWED);
            mPreferences.commit();
        } else if (mLastResponse.equals(Policy.LicenseResponse.NOT_LICENSED)) {
            mPreferences.putString(PREF_PREVIOUSLY_ALLOWED, NOT_ALLOWED);
            mPreferences.commit();
        }

        return allow;
    }

    public boolean isPreviouslyAllowed() {
        // When no marker has been saved, the default NOT_KNOWN makes this false.
        return mPreferences.getString(PREF_PREVIOUSLY_ALLOWED, NOT_KNOWN).equals(ALLOWED);
    }

    @Override
    public boolean denyAccess() {
        // This reads only the saved marker and does not ask the parent policy. It returns true
        // only after a NOT_LICENSED response was saved, and false while nothing is known.
        return mPreferences.getString(PREF_PREVIOUSLY_ALLOWED, NOT_KNOWN).equals(NOT_ALLOWED);
    }
}
