/*
 * Checks the URLs loaded into the help screen's web view and the pages a StubServer returns for
 * them. General help builds its address from the server URL, the help path, the device arguments
 * and the last known GPS position. Tool help puts the tool name into its path. The left and right
 * buttons move back and forward through the web view history. Contact starts a mailto view intent
 * carrying user and device details.
 */
package com.welvavex.outdoors.backpacker.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.webkit.WebView;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.stubs.server.StubServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolHelpActivityTest {

    /**
     * Started before and stopped after every test, so each test gets its own server.
     */
    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The page the server answers for the address. */
    private static String page(String url) throws Exception {
        // Asserting status 200 before reading makes a missing page fail here rather than return an
        // error body.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        // try-with-resources closes the stream once the body is read, and the body is decoded as
        // UTF-8.
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private ToolHelpActivity open(Intent intent) {
        return Robolectric.buildActivity(ToolHelpActivity.class, intent).setup().get();
    }

    /**
     * Rebuilds the query arguments from manufacturer, model and device id. A null id becomes an
     * empty string, so the formatted text never contains "null".
     */
    private String deviceArgs(Context context) {
        String deviceId = Application.getPlatformProvider().getDeviceId();
        return String.format(context.getString(R.string.url_args), Build.MANUFACTURER, Build.MODEL, deviceId == null ? "" : deviceId);
    }

    /**
     * Reads the last URL passed to the web view, as recorded by its shadow.
     */
    private String loaded(ToolHelpActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void generalHelpWithDeviceArgumentsAndPosition() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Location fix = new Location("gps");
        fix.setLatitude(39.5);
        fix.setLongitude(-105.25);
        fix.setTime(1000L);
        // The fix is registered on the shadow location manager before the activity opens, so 39.5,
        // -105.25 appears in the position arguments.
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", fix);

        ToolHelpActivity activity = open(new Intent(app, ToolHelpActivity.class));
        assertEquals("http://" + ConfigurationManager.serverUrl.get() + app.getString(R.string.url_help) + "?" + deviceArgs(app)
                + String.format(app.getString(R.string.url_position), 39.5, -105.25), loaded(activity));
        assertTrue(page(loaded(activity)).contains("<h1>Help</h1>"));
    }

    @Test
    public void toolHelpBackForwardAndContact() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ToolHelpActivity activity = open(new Intent(app, ToolHelpActivity.class).putExtra("toolName", "MapCache"));
        String first = loaded(activity);
        // startsWith allows for anything appended after the device arguments. The URL itself is
        // the failure message.
        assertTrue(first, first.startsWith("http://" + ConfigurationManager.serverUrl.get()
                + String.format(app.getString(R.string.url_help_tool), "MapCache") + "?" + deviceArgs(app)));
        assertTrue(page(first).contains("MapCache"));

        WebView web = (WebView) activity.findViewById(R.id.web_view);
        // The shadow history is filled by hand with the first page and a second address, so back
        // and forward have entries to move between.
        shadowOf(web).pushEntryToHistory(first);
        shadowOf(web).pushEntryToHistory("http://example.com/next");
        activity.leftClicked(null);
        assertEquals(first, web.getOriginalUrl());
        activity.rightClicked(null);
        assertEquals("http://example.com/next", web.getOriginalUrl());

        // The user id and email are set before contact is tapped, since the mail text carries the
        // email.
        ConfigurationManager.userId.set(7L);
        ConfigurationManager.userEmail.set("hiker@example.com");
        activity.contactClicked(null);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        String data = mail.getDataString();
        // Newlines in the mail data appear encoded as %0A, so each field is searched for with that
        // prefix.
        assertTrue(data, data.startsWith(app.getString(R.string.supportmailto)) && data.contains("%0AUser Name: hiker@example.com")
                && data.contains("%0AVersion: " + Application.getInstance().getVersion())
                && data.contains("%0AManufacturer: " + Build.MANUFACTURER) && data.contains("%0AModel: " + Build.MODEL));
    }
}
