/*
 * Builds a trip with local and server photos, hands it to a TripMediaFragment along with a
 * container, and checks which thumbnails appear and where their bitmaps come from. The fragment is
 * added without a view. The test therefore idles the main looper, first to run the transaction and
 * later to deliver the server thumbnail once it arrives.
 */
package com.welvavex.mobile.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.stubs.server.StubServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripMediaFragmentTest {

    /**
     * Wraps a photo Media in a new point of interest and appends it to the trip, so each call adds
     * one more photo point, in call order.
     */
    private static void addPhoto(Trip trip, String filename, int serverId) {
        Media media = new Media();
        media.setType(Media.TYPE_PHOTO);
        media.setFilename(filename);
        media.setServerId(serverId);
        PointOfInterest poi = new PointOfInterest();
        poi.setMedia(media);
        trip.getPoints().addElement(poi);
    }

    /**
     * Assumes the view already holds a BitmapDrawable; a missing or different drawable makes the
     * cast or the call fail the test.
     */
    private static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void showsLocalAndServerThumbnailsUpToTheMaximum() throws Exception {
        StubServer server = StubServer.start();
        try {
            File photo = File.createTempFile("photo", ".png");
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
            Trip trip = new Trip();
            // This point has no media and is placed first; it should produce no thumbnail.
            trip.getPoints().addElement(new PointOfInterest());
            addPhoto(trip, photo.getAbsolutePath(), -1);
            addPhoto(trip, null, 90201); // a product thumbnail of the server stand-in
            addPhoto(trip, photo.getAbsolutePath(), -1);

            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            LinearLayout container = new LinearLayout(activity);
            activity.setContentView(container);
            TripMediaFragment fragment = new TripMediaFragment();
            fragment.setMaxDownloadedMediaDisplayed(2);
            fragment.setTrip(trip);
            fragment.setMediaContainer(container);
            activity.getSupportFragmentManager().beginTransaction().add(fragment, "media").commit();
            shadowOf(Looper.getMainLooper()).idle();

            Vector<ImageView> thumbnails = new Vector<ImageView>();
            // Thumbnails sit two levels down: the container's first child holds the row of
            // ImageViews.
            LinearLayout row = (LinearLayout) ((android.view.ViewGroup) container.getChildAt(0)).getChildAt(0);
            for (int i = 0; i < row.getChildCount(); i++) {
                thumbnails.add((ImageView) row.getChildAt(i));
            }
            // The trip has three photos and a limit of 2; the widths below show that the first two
            // are kept in trip order and the last local photo is dropped.
            assertEquals(2, thumbnails.size());
            // The server image loads asynchronously; polling up to 500 times at 20 ms apart gives
            // it about ten seconds.
            for (int i = 0; i < 500 && width(thumbnails.get(1)) != 97; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // 40 matches the temporary PNG's width, which proves the first thumbnail was decoded
            // from the local file.
            assertEquals(40, width(thumbnails.get(0)));
            assertEquals(97, width(thumbnails.get(1)));
        } finally {
            server.stop();
        }
    }
}
