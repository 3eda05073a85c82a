/*
 * Checks, under Robolectric, which gated actions of the application start the upgrade screen and
 * which go ahead, depending on the purchases saved for the signed-in user. Each test runs the
 * application against one real activity and reads, through nextStarted, the activity each action
 * launched. setUp signs in user 7, the same user the purchases are saved for.
 */
package com.welvavex.outdoors.backpackerle.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;

import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.tools.ToolMapCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackpackerLEApplicationTest {
    private BackpackerLEApplication app;
    private WelvavexBaseActivity activity;

    @Before
    public void setUp() {
        app = (BackpackerLEApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(WelvavexBaseActivity.class).setup().get();
        ConfigurationManager.userId.set(7L);
    }

    /**
     * Pops the next intent the activity started. It names the intent by its target class when it
     * is explicit, or by its action when it is implicit, as with video capture. If nothing was
     * started the intent is null and the call throws.
     */
    private String nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void withoutPurchasesTheGatedFeaturesOpenTheUpgradeScreen() {
        String upgrade = UpgradeInfoActivity.class.getName();
        app.takeVideo(activity, 5);
        assertEquals(upgrade, nextStarted());
        // Without a purchase the datum change is refused and the stored datum stays "WGS84", yet
        // the upgrade screen is still started.
        assertFalse(app.changeDatum("nad27", activity));
        assertEquals("WGS84", ConfigurationManager.datum.get());
        assertEquals(upgrade, nextStarted());
        assertFalse(app.openMapCacheTool(activity, 3));
        assertEquals(upgrade, nextStarted());

        // "NAD83" goes through with no purchase, unlike "nad27" above.
        assertTrue(app.changeDatum("NAD83", activity));
        assertEquals("NAD83", ConfigurationManager.datum.get());
    }

    @Test
    public void withPurchasesTheGatedFeaturesGoOn() {
        app.getPurchaseManager().savePurchase(7L, 0L, -1L, PurchaseManager.PRO_PRODUCT_ID);
        app.takeVideo(activity, 5);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, nextStarted());
        assertTrue(app.changeDatum("NAD27", activity));
        assertEquals("NAD27", ConfigurationManager.datum.get());
        assertTrue(app.openMapCacheTool(activity, 3));
        assertEquals(ToolMapCache.class.getName(), nextStarted());
    }

    @Test
    public void mapCachingAloneOpensOnlyTheMapCacheTool() {
        // The map caching product alone unlocks the cache tool but not the datum change, which the
        // pro product unlocks in the test above.
        app.getPurchaseManager().savePurchase(7L, 0L, -1L, PurchaseManager.MAP_CACHING_PRODUCT_ID);
        assertTrue(app.openMapCacheTool(activity, 3));
        assertEquals(ToolMapCache.class.getName(), nextStarted());
        assertFalse(app.changeDatum("NAD27", activity));
    }
}
