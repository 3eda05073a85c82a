/*
 * Tests WelvavexServerManagedPolicy with a string-reversing encoder in three cases: no response
 * yet, a LICENSED response remembered across instances, and a NOT_LICENSED response.
 */
package com.welvavex.mobile.vending.licensing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ResponseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelvavexServerManagedPolicyTest {
    /**
     * Reverses text both ways and ignores the key, so stored values round-trip without depending
     * on any key.
     */
    private final Obfuscator reversing = new Obfuscator() {
        public String obfuscate(String original, String key) {
            return new StringBuilder(original).reverse().toString();
        }

        public String unobfuscate(String obfuscated, String key) {
            return new StringBuilder(obfuscated).reverse().toString();
        }
    };

    /**
     * Each policy is built on the application context, so policies within one test share whatever
     * that context persists.
     */
    private WelvavexServerManagedPolicy newPolicy() {
        Context context = RuntimeEnvironment.getApplication();
        return new WelvavexServerManagedPolicy(context, reversing);
    }

    @Test
    public void noResponseNeitherAllowsNorDenies() {
        WelvavexServerManagedPolicy policy = newPolicy();
        // With no response, allowAccess and denyAccess are both false, so callers must handle an
        // undecided third state.
        assertFalse(policy.allowAccess());
        assertFalse(policy.denyAccess());
        assertFalse(policy.isPreviouslyAllowed());
    }

    @Test
    public void licensedIsAllowedAndRemembered() {
        WelvavexServerManagedPolicy policy = newPolicy();
        ResponseData data = new ResponseData();
        data.responseCode = 0;
        policy.processServerResponse(Policy.LicenseResponse.LICENSED, data);
        assertTrue(policy.allowAccess());
        assertFalse(policy.denyAccess());

        // A new policy on the same context sees the stored LICENSED result as previously allowed,
        // yet it does not allow access until it gets its own response.
        WelvavexServerManagedPolicy later = newPolicy();
        assertTrue(later.isPreviouslyAllowed());
        assertFalse(later.allowAccess());
    }

    @Test
    public void notLicensedIsDenied() {
        WelvavexServerManagedPolicy policy = newPolicy();
        // A NOT_LICENSED response is processed with null data, and it does not count as previously
        // allowed.
        policy.processServerResponse(Policy.LicenseResponse.NOT_LICENSED, null);
        assertFalse(policy.allowAccess());
        assertTrue(policy.denyAccess());
        assertFalse(policy.isPreviouslyAllowed());
    }
}
