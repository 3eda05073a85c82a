/*
 * Drives the launcher screen against the stub server and prints a text report instead of asserting
 * anything. It starts the server, builds and sets up the activity, then polls until the three
 * promo images have loaded or 15 seconds pass. Between polls it idles the main looper so posted
 * work runs. It then dumps every shown text view, the box-to-target mapping from the package cache
 * and the visibility of two tabs. The finally block stops the server even if a step throws.
 */
package com.welvavex.outdoors.backpacker.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the server stand-in, opens the launcher screen
 * (FindTripsActivity) and prints what it shows. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
    /**
     * The three promo image views. A box counts as shown once its drawable is set, and the wait
     * ends when all three are set.
     */
    private static final int[] BOXES = { R.id.promoBox01, R.id.promoBox02, R.id.promoBox03 };

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            FindTripsActivity activity = Robolectric.buildActivity(FindTripsActivity.class).setup().get();
            // The deadline is now plus 15000 ms. Each pass sleeps 50 ms, so there are at most
            // about 300 passes before the report prints whatever has loaded.
            long end = System.currentTimeMillis() + 15000;
            while (shownBoxes(activity) < BOXES.length && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("=== FindTripsActivity (server stand-in on 127.0.0.1:" + server.port() + ")");
            print(activity.getWindow().getDecorView());
            System.out.println("pro boxes shown: " + shownBoxes(activity) + " of " + BOXES.length);
            SQLitePackageManager cache = ((BackpackerApplication) activity.getApplication()).getTripPackageManager();
            for (PackageBox box : cache.getBoxesInfo()) {
                // Each box opens its URL unless a featured pack has the same id. In that case the
                // pack's id, name and USD price are printed instead, and if several packs match,
                // the last one wins.
                String target = box.getUrl();
                for (InAppTripProduct pack : cache.getFeaturedPackagesInfo()) {
                    if (pack.getProductId() == box.getPackageId()) {
                        target = "pack " + pack.getProductId() + " \"" + pack.getName() + "\" ($" + pack.getUsdPrice() + ")";
                    }
                }
                System.out.println("  box " + box.getId() + " opens " + target);
            }
            System.out.println("pro tab: " + state(activity.findViewById(R.id.pro_trips))
                    + ", search tab: " + state(activity.findViewById(R.id.trip_search)));
        } finally {
            server.stop();
        }
    }

    private static int shownBoxes(FindTripsActivity activity) {
        int shown = 0;
        for (int id : BOXES) {
            if (((ImageView) activity.findViewById(id)).getDrawable() != null) {
                shown++;
            }
        }
        return shown;
    }

    /**
     * A recursive depth-first walk that skips any view not shown, with its whole subtree. It
     * prints each text view, adding the hint when the text is empty.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": \"" + text.getText() + "\""
                    + (text.getText().length() == 0 && text.getHint() != null ? " (hint \"" + text.getHint() + "\")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Any visibility other than VISIBLE, meaning INVISIBLE or GONE, is reported as hidden.
     */
    private static String state(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
