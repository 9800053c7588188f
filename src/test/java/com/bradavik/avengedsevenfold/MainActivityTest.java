/*
 * Checks the main screen's grid: the first four entries open the player activities and the fifth
 * opens a store page. Which page it opens depends on whether an app resolves the market link and
 * on the device manufacturer. The column count follows the screen width and stays the same when
 * the list is detached and attached again. Each test starts a fresh activity, taps items through
 * their view holders and reads the started intent from the shadow activity.
 */
package com.bradavik.avengedsevenfold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected when no app handles the market link and the manufacturer is not matched.
     */
    private static final String PLAY_WEB_URL = "http://play.google.com/store/apps/details?id=com.bradavik.avengedsevenfold";

    private MainActivity activity;
    private RecyclerView list;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Looked up after setup, so the list is laid out and its view holders exist when tap asks
        // for them.
        list = (RecyclerView) activity.findViewById(R.id.main_list);
    }

    /** Taps the item at the position and returns the intent it started. */
    private Intent tap(int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensPlayersAndStoreLink() {
        // A store app handles market:// links.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bradavik.avengedsevenfold"));
        // The shadow package manager needs activityInfo with its package and class name filled in
        // to report this handler for the intent.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.packageName = store.activityInfo.applicationInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.Store";
        // Registered before start, so the handler is known whenever the activity checks for it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
        start();

        assertEquals(5, list.getAdapter().getItemCount());
        Class<?>[] players = {Audioplayer_1602308278_f13e959c45.class, Audioplayer_1602311363_f027702d91.class,
                Audioplayer_1602312660_4a5a1edddc.class, Audioplayer_1602313848_182696f13f.class};
        for (int i = 0; i < players.length; i++) {
            assertEquals(players[i].getName(), tap(i).getComponent().getClassName());
        }
        // With a handler present, the fifth entry views the market URI itself.
        Intent opened = tap(4);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(market.getData(), opened.getData());
    }

    @Test
    public void storeLinkFallsBackToWebWithoutStore() {
        start();
        // Nothing resolves the market link here, so the web URL is used.
        assertEquals(Uri.parse(PLAY_WEB_URL), tap(4).getData());
        // No custom market as shipped.
        assertNull(MarketLinks.getCustomMarketUrl(activity, "details?id=x"));
    }

    @Test
    public void amazonDeviceGetsAmazonLinks() {
        // Set before start so the links the activity builds see the changed manufacturer.
        ShadowBuild.setManufacturer("Amazon");
        start();
        assertEquals(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.bradavik.avengedsevenfold"),
                tap(4).getData());
        // This link path comes back as an empty string.
        assertEquals("", MarketLinks.getAmazonLinkPath("developer?id=Someone"));
    }

    @Test
    public void largeScreenGetsMoreColumns() {
        start();
        // The default qualifiers give 2 columns.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // Reference width 800 px for 2 columns: a 1280 px wide list keeps columns near 400 px.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land-mdpi");
        // A new activity is needed for the changed qualifiers to take effect.
        start();
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // Detached and attached again, the list still aims at 2 columns' width.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        // Re-adding the list keeps 3 columns rather than resetting the span count.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
