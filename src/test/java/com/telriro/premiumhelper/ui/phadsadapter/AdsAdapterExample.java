/*
 * A runnable example of PhAdsAdapter. It builds a one-column list of -Ditems= items and wraps it
 * with a native ad after every -Dinterval= items, with nothing preloaded. It waits up to 10 s for
 * every visible ad row to be filled, then prints the total row count and each row on screen. With
 * the defaults of 20 items and interval 3, six full groups of three give 26 rows.
 */
package com.telriro.premiumhelper.ui.phadsadapter;

import static com.prisanex.iphonewallpaper.AndroidHost.idleUntil;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ads adapter's example (see README): a list of -Ditems= text items wrapped by PhAdsAdapter
 * with a native ad every -Dinterval= items, laid out, then each row on screen printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsAdapterExample {

    @Test
    public void run() throws Exception {
        AdsScreen screen = new AdsScreen(Integer.getInteger("items", 20), 1);
        AdSettings settings = new AdSettings(new AdMode(AdMode.TYPE_INTERVAL), PhAdsAdapter.AdType.NATIVE,
                Integer.getInteger("interval", 3), false, Set.of());
        PhAdsAdapter adapter = screen.wrap(screen.loader(settings, 0));
        // An "empty ad" row is an ad row not filled yet; the result is ignored, so a timeout still
        // prints whatever is on screen.
        idleUntil(() -> !screen.rows().isEmpty() && !screen.rows().contains("empty ad"), 10_000);

        List<String> rows = screen.rows();
        System.out.println(adapter.getItemCount() + " rows, " + rows.size() + " on screen:");
        for (int i = 0; i < rows.size(); i++) {
            System.out.println("row " + i + ": " + rows.get(i));
        }
    }
}
