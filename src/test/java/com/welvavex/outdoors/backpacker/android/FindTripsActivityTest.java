/*
 * Tests the promo boxes and the tabs of FindTripsActivity. The first test lets the activity load
 * three boxes from a StubServer and opens a pack from one. It then starts a second activity and
 * checks that the boxes and pack names come back without another server request. The second test
 * saves a single box with only a web address and marks featured packs as just fetched. It checks
 * that clicking the box opens that address, then switches between the search and pro tabs.
 */
package com.welvavex.outdoors.backpacker.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.stubs.server.StubServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindTripsActivityTest {
    private static final int[] BOXES = { R.id.promoBox01, R.id.promoBox02, R.id.promoBox03 };

    /**
     * A box counts as shown once its ImageView has any drawable, so the count runs from 0 to 3.
     */
    private static int shownBoxes(FindTripsActivity activity) {
        int shown = 0;
        for (int id : BOXES) {
            shown += ((ImageView) activity.findViewById(id)).getDrawable() != null ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void boxesComeFromTheServerAreCachedAndOpenTheirPack() throws Exception {
        StubServer server = StubServer.start();
        try {
            FindTripsActivity first = Robolectric.buildActivity(FindTripsActivity.class).setup().get();
            // Box images load in the background; the loop polls up to 500 × 20 ms until all three
            // have drawables.
            for (int i = 0; i < 500 && shownBoxes(first) < BOXES.length; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(BOXES.length, shownBoxes(first));
            first.findViewById(R.id.promoBox01).performClick();
            Intent pack = shadowOf(first).getNextStartedActivity();
            assertEquals(PackageViewActivity.class.getName(), pack.getComponent().getClassName());
            // The pack that opens carries its product id and name as extras.
            assertEquals(101, pack.getIntExtra("productId", -1));
            assertEquals("High Sierra Classics", pack.getStringExtra("packageName"));

            // the next start shows the cached boxes and packs without asking the server
            int requests = server.requestCount.get();
            FindTripsActivity next = Robolectric.buildActivity(FindTripsActivity.class).setup().get();
            // Boxes are checked right after setup with no waiting, so they must come from what the
            // first activity stored.
            assertEquals(BOXES.length, shownBoxes(next));
            next.findViewById(R.id.promoBox02).performClick();
            assertEquals("Rocky Mountain Sampler", shadowOf(next).getNextStartedActivity().getStringExtra("packageName"));
            assertEquals(requests, server.requestCount.get());
        } finally {
            server.stop();
        }
    }

    @Test
    public void boxWithoutPackOpensItsAddressAndTabsSwitch() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 16 × 8 PNG gives the box an image that can be decoded.
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        PackageBox box = new PackageBox();
        box.setId("proBox03");
        // The box has no package id, only a web address, so the click should open the address
        // instead of a pack.
        box.setPackageId(null);
        box.setUrl("http://example.org/gear");
        box.setImageData(png.toByteArray());
        Vector<PackageBox> boxes = new Vector<PackageBox>();
        boxes.add(box);
        ((BackpackerApplication) RuntimeEnvironment.getApplication()).getTripPackageManager().saveBoxesInfo(boxes);
        // The last fetch is stamped with the current time. No server runs in this test, so the
        // click result can only come from the saved box.
        ConfigurationManager.lastFeaturedTripPacksDateTime.set(DateTime.getCurrentTimeInLocalTimeZone());

        FindTripsActivity activity = Robolectric.buildActivity(FindTripsActivity.class).setup().get();
        activity.findViewById(R.id.promoBox03).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.org/gear", web.getDataString());

        // Both tab handlers accept null as the view; each one makes its own panel visible and
        // hides the other.
        activity.selectedSearch(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trip_search).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pro_trips).getVisibility());
        activity.selectedPro(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pro_trips).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.trip_search).getVisibility());
    }
}
