/*
 * Robolectric tests of PhAdsAdapter and AdLoader on AdsScreen lists. They check where ads go in
 * the interval, fixed-position and one-per-screen modes, and that preloaded ads fill their rows.
 * They also check that a purchase hides the ads and a lapsed one restores them, that changes in
 * the wrapped adapter reach the right rows, and that the position maps are inverses. Ads arrive
 * asynchronously, so the tests poll with idleUntil. The purchase flag is shared state, so it is
 * reset after every test.
 */
package com.telriro.premiumhelper.ui.phadsadapter;

import static com.prisanex.iphonewallpaper.AndroidHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import premium.PremiumHelper;

@RunWith(RobolectricTestRunner.class)
public class PhAdsAdapterTest {

    /**
     * Eight items with an ad after each full group of three give ads at rows 3 and 7 and 10 rows
     * in all; items 6 and 7 form only two, so no ad follows them.
     */
    private static final List<String> INTERVAL_3_ROWS = Arrays.asList("item 0", "item 1", "item 2", "native ad",
            "item 3", "item 4", "item 5", "native ad", "item 6", "item 7");

    /** Rows that a change of this adapter reaches. */
    private static final class ChangedRows extends RecyclerView.AdapterDataObserver {
        /**
         * Only the start of each change is recorded, so two single-row changes show as two
         * entries; a whole-list refresh records -1, which makes exact comparisons fail.
         */
        final List<Integer> rows = new ArrayList<>();

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            rows.add(positionStart);
        }

        @Override
        public void onChanged() {
            rows.add(-1);
        }
    }

    /**
     * Interval-mode settings with no fixed positions and one-ad-per-screen off.
     */
    private static AdSettings interval(int repeatInterval, PhAdsAdapter.AdType type) {
        return new AdSettings(new AdMode(AdMode.TYPE_INTERVAL), type, repeatInterval, false, Set.of());
    }

    /**
     * The purchase flag lives on PremiumHelper's shared instance and outlives a test, so it is set
     * back to unpaid.
     */
    @After
    public void unpaid() {
        PremiumHelper.getInstance().setActivePurchase(false);
    }

    /**
     * Eight items at interval 3 show native ads at rows 3 and 7, and the same layout with the
     * banner type shows banners there.
     */
    @Test
    public void intervalModePutsNativeOrBannerAdsAfterEveryNItems() throws Exception {
        AdsScreen screen = new AdsScreen(8, 1);
        PhAdsAdapter adapter = screen.wrap(screen.loader(interval(3, PhAdsAdapter.AdType.NATIVE), 0));
        assertEquals(10, adapter.getItemCount());
        assertTrue(idleUntil(() -> screen.rows().equals(INTERVAL_3_ROWS), 10_000));

        // A rebound ad row shows the new ad alone.
        ViewGroup adRow = (ViewGroup) screen.recyclerView.getChildAt(3);
        View firstAd = adRow.getChildAt(0);
        // With no item animator, the rebind reuses the same row view instead of a separate one for
        // a change animation, so adRow stays valid.
        screen.recyclerView.setItemAnimator(null);
        adapter.notifyItemChanged(3);
        assertTrue(idleUntil(() -> adRow.getChildAt(0) != firstAd, 10_000));
        // One child means the new ad replaced the old one instead of being added beside it.
        assertEquals(1, adRow.getChildCount());

        AdsScreen banners = new AdsScreen(8, 1);
        banners.wrap(banners.loader(interval(3, PhAdsAdapter.AdType.BANNER), 0));
        assertTrue(idleUntil(() -> banners.rows().equals(Arrays.asList("item 0", "item 1", "item 2", "banner ad",
                "item 3", "item 4", "item 5", "banner ad", "item 6", "item 7")), 10_000));
    }

    /**
     * The fixed positions are adapter rows: ads at rows 0 and 4 push six items into 8 rows.
     */
    @Test
    public void fixedPositionModePutsAdsExactlyThere() throws Exception {
        AdsScreen screen = new AdsScreen(6, 1);
        screen.wrap(screen.loader(new AdSettings(new AdMode(AdMode.TYPE_FIXED_POSITIONS),
                PhAdsAdapter.AdType.NATIVE, 3, false, Set.of(0, 4)), 0));
        assertTrue(idleUntil(() -> screen.rows().equals(Arrays.asList("native ad", "item 0", "item 1", "item 2",
                "native ad", "item 3", "item 4", "item 5")), 10_000));
    }

    @Test
    public void oneAdPerScreenFollowsTheItemHeightAndGridSpan() throws Exception {
        // 1000 px of list, 40 px items: 25 rows a screen, so an ad after 24 items, or 49 cells in 2 columns.
        AdSettings settings = new AdSettings(new AdMode(AdMode.TYPE_ONE_AD_PER_PAGE), PhAdsAdapter.AdType.NATIVE, 3, true, Set.of());
        // One column of 30 items: the ad comes at row 24, after items 0 to 23, and neither row 23
        // nor row 33 is an ad.
        AdsScreen screen = new AdsScreen(30, 1);
        AdLoader loader = screen.loader(settings, 0);
        screen.wrap(loader);
        assertTrue(idleUntil(() -> screen.rows().size() > 24 && screen.rows().get(24).equals("native ad"), 10_000));
        assertEquals("item 23", screen.rows().get(23));
        assertTrue(loader.isAdPosition(24) && !loader.isAdPosition(23) && !loader.isAdPosition(33));

        AdsScreen grid = new AdsScreen(60, 2);
        AdLoader gridLoader = grid.loader(settings, 0);
        grid.wrap(gridLoader);
        // In the two-column grid a screen holds 50 cells, so the ad is cell 49 and row 24 is still
        // an item.
        assertTrue(idleUntil(() -> grid.rows().size() > 49 && grid.rows().get(49).equals("native ad"), 10_000));
        assertFalse(gridLoader.isAdPosition(24));
        // The ad cell is exactly one item high.
        assertEquals(AdsScreen.ITEM_HEIGHT, grid.recyclerView.getChildAt(49).getHeight());

        // Items taller than the list: an ad after every item.
        AdsScreen tall = new AdsScreen(5, 1);
        // The list is 20 px high, half an item, so a screen holds less than one item.
        tall.recyclerView.getLayoutParams().height = AdsScreen.ITEM_HEIGHT / 2;
        AdLoader tallLoader = tall.loader(settings, 0);
        tall.wrap(tallLoader);
        assertTrue(idleUntil(() -> tallLoader.isAdPosition(1), 10_000));
        // Only item 0 fits in the list, even though an ad follows it at row 1.
        assertEquals(Arrays.asList("item 0"), tall.rows());
    }

    /**
     * With two ads preloaded, the ad rows 3 and 7 each get one change notice once the ads are in,
     * and the two rows end up as different views.
     */
    @Test
    public void preloadedAdsFillTheAdRowsOnceLoaded() throws Exception {
        AdsScreen screen = new AdsScreen(8, 1);
        // Built by hand instead of with wrap(), so the observer is registered before setAdapter
        // and catches the notices sent once the preloaded ads arrive.
        PhAdsAdapter adapter = new PhAdsAdapter(screen.loader(interval(3, PhAdsAdapter.AdType.NATIVE), 2),
                screen.itemsAdapter, screen.recyclerView);
        ChangedRows changed = new ChangedRows();
        adapter.registerAdapterDataObserver(changed);
        screen.recyclerView.setAdapter(adapter);
        assertTrue(idleUntil(() -> changed.rows.equals(Arrays.asList(3, 7)), 10_000));
        assertTrue(idleUntil(() -> screen.rows().equals(INTERVAL_3_ROWS), 10_000));
        assertTrue(screen.recyclerView.getChildAt(3) != screen.recyclerView.getChildAt(7));
    }

    /**
     * A first list preloads three banners, and a second list asking for only one starts while the
     * first has two; the first list still gets its notices for rows 3 and 7.
     */
    @Test
    public void aSecondPreloadingListWithFewerAdsLetsTheFirstOneFinish() throws Exception {
        AdsScreen first = new AdsScreen(8, 1);
        AdsScreen second = new AdsScreen(8, 1);
        AdLoader firstLoader = first.loader(interval(3, PhAdsAdapter.AdType.BANNER), 3);
        PhAdsAdapter adapter = new PhAdsAdapter(firstLoader, first.itemsAdapter, first.recyclerView);
        ChangedRows changed = new ChangedRows();
        adapter.registerAdapterDataObserver(changed);
        // One main-thread task at a time, so that the first list has loaded two of its three ads.
        List<?> loaded = ReflectionHelpers.getField(firstLoader, "bannerAds");
        // At most 1000 tasks; the sleep gives the loading threads time to post their results.
        for (int i = 0; i < 1000 && loaded.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }

        // The second list asks for one preloaded banner while the first list's load is only part
        // done.
        second.wrap(second.loader(interval(3, PhAdsAdapter.AdType.BANNER), 1));
        assertTrue(idleUntil(() -> changed.rows.equals(Arrays.asList(3, 7)), 10_000));
    }

    /**
     * Buying removes every ad row and makes all three position maps the identity; ending the
     * purchase brings the interval layout back.
     */
    @Test
    public void payingUserSeesNoAdsAndPurchaseChangesRedrawTheList() throws Exception {
        AdsScreen screen = new AdsScreen(8, 1);
        AdLoader loader = screen.loader(interval(3, PhAdsAdapter.AdType.NATIVE), 0);
        screen.wrap(loader);
        assertTrue(idleUntil(() -> screen.rows().equals(INTERVAL_3_ROWS), 10_000));

        PremiumHelper.getInstance().setActivePurchase(true);
        // The rows on screen equal the plain items, so no ad row is left.
        assertTrue(idleUntil(() -> screen.rows().equals(screen.items), 10_000));
        for (int i = 0; i < 8; i++) {
            assertEquals(i, loader.getPhAdsPosition(i));
            assertEquals(i, loader.getOriginalPosition(i));
            assertFalse(loader.isAdPosition(i));
        }

        PremiumHelper.getInstance().setActivePurchase(false);
        assertTrue(idleUntil(() -> screen.rows().equals(INTERVAL_3_ROWS), 10_000));
    }

    /**
     * Changes in the wrapped adapter reach the rows of the wrapper that hold the same items, and
     * none at all arrive once the adapter is destroyed.
     */
    @Test
    public void wrappedAdapterChangesReachTheRightRowsUntilDestroyed() throws Exception {
        AdsScreen screen = new AdsScreen(8, 1);
        PhAdsAdapter adapter = screen.wrap(screen.loader(interval(3, PhAdsAdapter.AdType.NATIVE), 0));
        assertTrue(idleUntil(() -> screen.rows().equals(INTERVAL_3_ROWS), 10_000));
        ChangedRows changed = new ChangedRows();
        adapter.registerAdapterDataObserver(changed);

        screen.items.set(4, "changed 4");
        screen.items.set(5, "changed 5");
        screen.itemsAdapter.notifyItemRangeChanged(4, 2);
        // Items 4 and 5 sit at rows 5 and 6 because the ad at row 3 comes before them, and each
        // row gets its own notice.
        assertEquals(Arrays.asList(5, 6), changed.rows);
        assertTrue(idleUntil(() -> "changed 4".equals(screen.rows().get(5)) && "changed 5".equals(screen.rows().get(6)), 10_000));

        screen.items.add(1, "added");
        screen.itemsAdapter.notifyItemInserted(1);
        // Nine items make three full groups, so a third ad now ends the list at row 11.
        assertTrue(idleUntil(() -> screen.rows().equals(Arrays.asList("item 0", "added", "item 1", "native ad", "item 2",
                "item 3", "changed 4", "native ad", "changed 5", "item 6", "item 7", "native ad")), 10_000));

        // Index 5 now holds "changed 4"; eight items drop back to 10 rows.
        screen.items.remove(5);
        screen.itemsAdapter.notifyItemRemoved(5);
        assertTrue(idleUntil(() -> screen.rows().equals(Arrays.asList("item 0", "added", "item 1", "native ad", "item 2",
                "item 3", "changed 5", "native ad", "item 6", "item 7")), 10_000));

        screen.items.add("at the end");
        screen.itemsAdapter.notifyItemInserted(8);
        // Appending a ninth item fills the third group: the item lands at row 10 and an ad follows
        // at row 11.
        assertTrue(idleUntil(() -> screen.rows().size() == 12 && "at the end".equals(screen.rows().get(10))
                && "native ad".equals(screen.rows().get(11)), 10_000));

        // After destroy, neither a change in the wrapped adapter nor a purchase reaches the
        // observer.
        adapter.destroy();
        changed.rows.clear();
        screen.itemsAdapter.notifyItemChanged(0);
        PremiumHelper.getInstance().setActivePurchase(true);
        assertTrue(changed.rows.isEmpty());
    }

    /**
     * Interval 3 with 10 items gives three full groups, 13 rows, with ads at 3, 7 and 11; fixed
     * ads at 2 and 5 give 12 rows. Every item maps to a row that is not an ad and back to itself.
     */
    @Test
    public void positionMapsAreInversesInIntervalAndFixedMode() {
        AdsScreen screen = new AdsScreen(0, 1);
        AdLoader intervalLoader = screen.loader(interval(3, PhAdsAdapter.AdType.NATIVE), 0);
        AdLoader fixedLoader = screen.loader(new AdSettings(new AdMode(AdMode.TYPE_FIXED_POSITIONS),
                PhAdsAdapter.AdType.NATIVE, 3, false, Set.of(2, 5)), 0);
        assertEquals(13, intervalLoader.getItemCount(10));
        assertEquals(12, fixedLoader.getItemCount(10));
        for (AdLoader loader : Arrays.asList(intervalLoader, fixedLoader)) {
            for (int item = 0; item < 10; item++) {
                int row = loader.getPhAdsPosition(item);
                assertFalse("item " + item + " at ad row " + row, loader.isAdPosition(row));
                assertEquals(item, loader.getOriginalPosition(row));
            }
        }
        assertEquals(Arrays.asList(3, 7, 11), adRows(intervalLoader, 13));
        assertEquals(Arrays.asList(2, 5), adRows(fixedLoader, 12));
    }

    /**
     * Lists the rows below count that the loader marks as ads.
     */
    private static List<Integer> adRows(AdLoader loader, int count) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (loader.isAdPosition(i)) rows.add(i);
        }
        return rows;
    }

    /**
     * Each of these settings turns ads off, so 10 items stay 10 rows and positions map to
     * themselves. They are an unknown mode 99, even with one-ad-per-screen on and a fixed position
     * given, and an interval of 0. The others are fixed mode with no positions and one-ad-per-page
     * mode with oneAdPerScreen off.
     */
    @Test
    public void unknownModeOrEmptySettingsTurnAdsOff() {
        AdsScreen screen = new AdsScreen(0, 1);
        for (AdSettings settings : Arrays.asList(
                new AdSettings(new AdMode(99), PhAdsAdapter.AdType.NATIVE, 3, true, Set.of(1)),
                interval(0, PhAdsAdapter.AdType.NATIVE),
                new AdSettings(new AdMode(AdMode.TYPE_FIXED_POSITIONS), PhAdsAdapter.AdType.NATIVE, 3, false, Set.of()),
                new AdSettings(new AdMode(AdMode.TYPE_ONE_AD_PER_PAGE), PhAdsAdapter.AdType.NATIVE, 3, false, Set.of()))) {
            AdLoader loader = screen.loader(settings, 0);
            assertEquals(10, loader.getItemCount(10));
            assertFalse(loader.isAdPosition(3));
            assertEquals(4, loader.getOriginalPosition(4));
        }
    }
}
