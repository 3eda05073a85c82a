/*
 * Drives the registration screen against a StubServer that is started before each test and stopped
 * after it. register fills every field and taps the button. awaitUser then polls until the
 * activity finishes and reads the account the server recorded. The tests cover local name checks,
 * the fields sent to the server, the login details stored afterwards, and how spinner positions
 * become state codes.
 */
package com.welvavex.outdoors.backpacker.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.android.R;
import com.welvavex.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private StubServer server;
    private RegisterActivity activity;

    @Before
    public void setUp() {
        server = StubServer.start();
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The email comes from the name and both password fields match, so only the name, the
     * newsletter flag and the state position vary between calls.
     */
    private void register(String name, boolean newsletter, int statePosition) {
        ((EditText) activity.findViewById(R.id.edit_username)).setText(name);
        ((EditText) activity.findViewById(R.id.edit_email)).setText(name + "@example.com");
        ((EditText) activity.findViewById(R.id.edit_password)).setText("secret");
        ((EditText) activity.findViewById(R.id.edit_password_confirm)).setText("secret");
        ((CheckBox) activity.findViewById(R.id.bpNewsletterCheckbox)).setChecked(newsletter);
        ((Spinner) activity.findViewById(R.id.edit_state)).setSelection(statePosition);
        activity.findViewById(R.id.register_button).performClick();
    }

    private StubServer.ServerUser awaitUser() throws InterruptedException {
        // Registration completes asynchronously. Each pass sleeps 10 ms and idles the main looper
        // so posted callbacks run. It gives up after 500 passes, about 5 seconds, and reads the
        // server either way.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Locks the server object while reading its user map. next() throws if no user was
        // recorded.
        synchronized (server) {
            return server.users.values().iterator().next();
        }
    }

    @Test
    public void shortOrNonAlphanumericNamesAreRefused() {
        // The expected message is built with the limits 3 and 64. "ab" is too short, and "ab_c"
        // contains a non-alphanumeric character.
        String message = String.format(activity.getString(R.string.error_display_name_criteria), 3, 64);
        for (String name : new String[] { "ab", "ab_c" }) {
            // Clearing toasts on every pass means the assertion sees only the toast from this
            // attempt.
            ShadowToast.reset();
            register(name, false, 2);
            assertEquals(message, ShadowToast.getTextOfLatestToast());
        }
        // Neither refused name reached the server or logged anyone in.
        assertTrue(server.users.isEmpty());
        assertFalse(((OutdoorsApplication) RuntimeEnvironment.getApplication()).getLoginManager().isUserLoggedIn());
    }

    @Test
    public void registersWithNewsletterAndStateAndLogsIn() throws Exception {
        register("hiker1", true, 2);
        StubServer.ServerUser user = awaitUser();
        assertEquals("hiker1", user.username);
        assertEquals("hiker1@example.com", user.email);
        // Spinner position 2 is sent as "3", the position plus one.
        assertEquals("3", user.state);
        assertTrue(user.newsletter);
        // The id, name and email of the new account are stored in ConfigurationManager, which is
        // how the login is kept.
        assertEquals(user.id, ConfigurationManager.userId.get());
        assertEquals("hiker1", ConfigurationManager.username.get());
        assertEquals("hiker1@example.com", ConfigurationManager.userEmail.get());
        assertTrue(((OutdoorsApplication) RuntimeEnvironment.getApplication()).getLoginManager().isUserLoggedIn());
    }

    @Test
    public void statePositionsPast53SkipEight() throws Exception {
        register("hiker2", false, 54);
        StubServer.ServerUser user = awaitUser();
        // Position 54 is sent as "63": plus one as for lower positions, then eight more because it
        // lies past position 53.
        assertEquals("63", user.state);
        assertFalse(user.newsletter);
    }
}
