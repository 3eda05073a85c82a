/*
 * Treats the user as logged in whenever the stored userId is positive.
 */
package com.welvavex.mobile.android.login;

import com.welvavex.mobile.config.ConfigurationManager;

public class LoginManager {
    public boolean isUserLoggedIn() {
        return ConfigurationManager.userId.get() > 0;
    }
}
