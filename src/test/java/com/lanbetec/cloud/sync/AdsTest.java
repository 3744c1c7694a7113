/*
 * Robolectric tests of the ad banner on MainActivity. Each starts MainActivity and checks the
 * adView visibility, the disable-ads menu item and the PROP_DISABLE_ADS flag in the app
 * preferences. They cover a purchase flow that never completes, owned purchases added through
 * IabHelper, the pro package being installed and removed, and an ad click with
 * "disableAdsAfterClick". tearDown clears owned purchases so they don't carry over between tests.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.View;

import com.lanbetec.cloud.sync.utils.MyAdListener;
import com.lanbetec.cloud.sync.utils.billing.IabHelper;
import com.lanbetec.cloud.sync.utils.billing.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        IabHelper.clearOwnedPurchases();
        phone.stop();
    }

    private static MainActivity start() {
        // setup drives the activity through its whole start-up, so anything MainActivity does on
        // create and resume has already run.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int banner(MainActivity activity) {
        return activity.findViewById(R.id.adView).getVisibility();
    }

    private static boolean purchaseItemShown(MainActivity activity) {
        // The RoboMenu is filled by calling onCreateOptionsMenu directly, so the item's visibility
        // can be read without an action bar.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.menu_disable_ads).isVisible();
    }

    @Test
    public void theUnpaidPurchaseFlowLeavesTheBannerOn() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, banner(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_disable_ads);
        assertEquals("Permanently Disable Ads", Phone.title(Phone.latestAlert()));
        // Confirming the dialog with no owned purchase leaves the flag false and the activity
        // open, and a fresh start still offers the item.
        Phone.click(Phone.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(phone.app().getBoolean(MainActivity.PROP_DISABLE_ADS, false));
        assertFalse(activity.isFinishing());
        assertTrue(purchaseItemShown(start()));
    }

    @Test
    public void anOwnedPurchaseTurnsAdsOffAndARefundTurnsThemOn() {
        IabHelper.addOwnedPurchase(new Purchase("disable_ads", 0));
        MainActivity activity = start();
        assertTrue(phone.app().getBoolean(MainActivity.PROP_DISABLE_ADS, false));
        // With an owned purchase, the first start saves the flag and finishes, and the banner is
        // hidden only on the next start.
        assertTrue(activity.isFinishing());
        activity = start();
        assertEquals(View.GONE, banner(activity));
        assertFalse(purchaseItemShown(activity));

        IabHelper.addOwnedPurchase(new Purchase("disable_ads", 1));
        // As above, one start reads the purchase list and the banner is checked on the start after
        // it.
        start();
        assertEquals(View.VISIBLE, banner(start()));
    }

    @Test
    public void theProPackageOrAnAdClickTurnsTheBannerOff() {
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.lanbetec.drive.sync.pro";
        shadowOf(phone.context.getPackageManager()).installPackage(pro);
        assertEquals(View.GONE, banner(start()));
        assertTrue(phone.app().getBoolean(MainActivity.PROP_DISABLE_ADS, false));

        shadowOf(phone.context.getPackageManager()).removePackage(pro.packageName);
        // Removing the package leaves the saved flag set, so it is reset by hand before the
        // ad-click case.
        phone.app().edit().putBoolean(MainActivity.PROP_DISABLE_ADS, false).commit();
        MainActivity activity = start();
        assertEquals(View.VISIBLE, banner(activity));
        phone.prefs().edit().putBoolean("disableAdsAfterClick", true).commit();
        // Opening an ad with "disableAdsAfterClick" set hides the banner from the next start on.
        new MyAdListener(activity).onAdOpened();
        assertEquals(View.GONE, banner(start()));
    }
}
