/*
 * An activity holding a 1000 px RecyclerView of 40 px text rows, so row sizes and ads per screen
 * are known. items backs itemsAdapter, and tests change items and then call itemsAdapter's notify
 * methods. loader() and wrap() build an AdLoader and a PhAdsAdapter on top of it, and rows() reads
 * back what is laid out.
 */
package com.telriro.premiumhelper.ui.phadsadapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisanex.iphonewallpaper.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** A list screen for the ads adapter's tests and example: an activity with a RecyclerView of text items. */
public final class AdsScreen {
    /**
     * Each item row is this high; with LIST_HEIGHT that gives 1000 / 40 = 25 rows a screen.
     */
    public static final int ITEM_HEIGHT = 40;
    public static final int LIST_HEIGHT = 1000;

    /**
     * setup() takes the activity through create, start and resume, so the content set below is
     * measured and laid out.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final RecyclerView recyclerView = new RecyclerView(activity);
    public final List<String> items = new ArrayList<>();
    /**
     * The plain item adapter that PhAdsAdapter wraps; it knows nothing about ads.
     */
    public final RecyclerView.Adapter<RecyclerView.ViewHolder> itemsAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            text.setHeight(ITEM_HEIGHT);
            // WRAP_CONTENT lets the fixed height set above decide the row's size.
            text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(text) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };

    public AdsScreen(int itemCount, int spanCount) {
        for (int i = 0; i < itemCount; i++) {
            items.add("item " + i);
        }
        // A span count of 1 gives a vertical list; larger values give a grid with that many
        // columns.
        recyclerView.setLayoutManager(spanCount > 1
                ? new GridLayoutManager(activity, spanCount) : new LinearLayoutManager(activity));
        FrameLayout root = new FrameLayout(activity);
        // The list's height is fixed, whatever the activity's size.
        root.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LIST_HEIGHT));
        activity.setContentView(root);
    }

    public AdLoader loader(AdSettings settings, int preloadedAdsCount) {
        return new AdLoader(activity, settings, preloadedAdsCount);
    }

    public PhAdsAdapter wrap(AdLoader loader) {
        // The wrapper, not itemsAdapter, goes on the RecyclerView, so ad rows are shown between
        // the items.
        PhAdsAdapter adapter = new PhAdsAdapter(loader, itemsAdapter, recyclerView);
        recyclerView.setAdapter(adapter);
        return adapter;
    }

    /** The rows on screen, top to bottom: an item's text, "native ad", "banner ad" or "empty ad". */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only laid-out children are visited, so the result lists what is on screen, not every
        // adapter row.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            if (row instanceof TextView) {
                rows.add(((TextView) row).getText().toString());
            } else if (((ViewGroup) row).getChildCount() == 0) {
                // An ad row with no child has not received its ad yet.
                rows.add("empty ad");
            } else {
                View ad = ((ViewGroup) row).getChildAt(0);
                // A native ad view contains R.id.primary; any other ad view counts as a banner.
                rows.add(ad.findViewById(R.id.primary) != null ? "native ad" : "banner ad");
            }
        }
        return rows;
    }
}
