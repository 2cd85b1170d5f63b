/*
 * Wraps another RecyclerView adapter and inserts ad rows among its items at positions that an
 * AdLoader decides. Item counts, view types, ids and binds all go through adLoader, which converts
 * positions between the combined list and the wrapped one. Ad rows get a container holder, and the
 * ad view for it is fetched off the main thread. All other rows are handed to the wrapped adapter
 * with their original position. The inner observer turns the wrapped adapter's change events into
 * notifications on combined positions, and destroy() unregisters it and ends the phFlow
 * subscription. In a grid, the first item is measured so that ad cells take the row height.
 */
package com.telriro.premiumhelper.ui.phadsadapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.prisanex.iphonewallpaper.R
import io.reactivex.rxjava3.disposables.Disposable
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import premium.PremiumHelper
import timber.log.Timber

/**
 * The layout manager must already be set on recyclerView when this is constructed, because init
 * reads it once to pass the grid span to adLoader.
 */
@SuppressLint("CheckResult", "NotifyDataSetChanged")
class PhAdsAdapter(
    private val adLoader: AdLoader,
    adapter: RecyclerView.Adapter<*>,
    val recyclerView: RecyclerView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), AdListener {

    enum class AdType {
        NATIVE,
        BANNER,
    }

    /**
     * Registered on the wrapped adapter in init and again in setHasStableIds. The changed and
     * inserted callbacks fall back to a full refresh when a position conversion throws. Moves
     * always cause a full refresh.
     */
    inner class AdapterDataObserver : RecyclerView.AdapterDataObserver() {

        @SuppressLint("NotifyDataSetChanged")
        override fun onChanged() {
            notifyDataSetChanged()
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            try {
                // Positions in the wrapped adapter are converted before notifying.
                for (i in positionStart until positionStart + itemCount) {
                    notifyItemChanged(adLoader.getPhAdsPosition(i))
                }
            } catch (e: Exception) {
                notifyDataSetChanged()
                Timber.e(e)
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            try {
                // The inserted rows include the ad rows that the longer list gains. Ads keep their
                // rows while the items shift, so every row after the insertion is rebound.
                val remoteAdsPosition = adLoader.getPhAdsPosition(positionStart)
                // The rows added are the combined count now minus the combined count for the
                // wrapped size before the insertion. This covers any ad rows gained as well as the
                // items themselves.
                val insertedRows = getItemCount() - adLoader.getItemCount(adapter.itemCount - itemCount)
                notifyItemRangeInserted(remoteAdsPosition, insertedRows)
                notifyItemRangeChanged(remoteAdsPosition + insertedRows, getItemCount() - remoteAdsPosition - insertedRows)
            } catch (e: Exception) {
                notifyDataSetChanged()
                Timber.e(e)
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            notifyDataSetChanged()
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            try {
                // A removal that reaches the end of the wrapped list causes a full refresh instead
                // of a range removal. The removed rows include the ad rows that the shorter list
                // loses, and every row after them is rebound, as for an insertion.
                if (positionStart + itemCount < adapter.itemCount) {
                    val remoteAdsPosition = adLoader.getPhAdsPosition(positionStart)
                    // adapter.itemCount + itemCount is the wrapped size before the removal. Its
                    // combined count minus the current count gives the rows that were removed.
                    notifyItemRangeRemoved(remoteAdsPosition, adLoader.getItemCount(adapter.itemCount + itemCount) - getItemCount())
                    notifyItemRangeChanged(remoteAdsPosition, getItemCount() - remoteAdsPosition)
                } else {
                    notifyDataSetChanged()
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    class AdRecyclerViewHolder(
        view: View,
    ) : RecyclerView.ViewHolder(view) {
        /**
         * When the holder is created, the inflated view has no parent, so rootView is the inflated
         * view itself. The layout root must be a ViewGroup.
         */
        val containerView: ViewGroup = view.rootView as ViewGroup
    }

    /**
     * Unchecked cast, so that holders of this adapter's type can be passed straight to the wrapped
     * adapter.
     */
    private val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder> = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    private val dataObserver = AdapterDataObserver()
    /**
     * Set in init when showOneAdPerScreen is on. The first non-ad bind clears it and measures the
     * screen to derive the repeat interval.
     */
    private var repeatIntervalUpdate = false
    /**
     * Zero means no grid item has been measured yet. It is set once, in onCreateViewHolder.
     */
    private var gridItemLayoutHeight = 0
    private val phFlowSubscription: Disposable

    companion object {
        /**
         * Ad rows and wrapped rows are told apart only by this view type, so the wrapped adapter
         * must not return the same value.
         */
        private const val ITEM_TYPE_ADS = 777
    }

    init {
        adLoader.adListener = this

        if (adLoader.preloadedAdsCount != 0) {
            adLoader.startPreloadingAds()
        }

        if (adLoader.showOneAdPerScreen) {
            adLoader.updateRepeatInterval(AdLoader.DEFAULT_REPEAT_INTERVAL)
            repeatIntervalUpdate = true
        }

        if(recyclerView.layoutManager is GridLayoutManager){
            adLoader.setGridLayoutSpan((recyclerView.layoutManager as GridLayoutManager).spanCount)
        }

        // Calls the base method directly and not the override below, because the override also
        // re-registers the observer and changes the wrapped adapter. This adapter has no observers
        // yet, so the base call is accepted.
        super.setHasStableIds(adapter.hasStableIds())
        adapter.registerAdapterDataObserver(dataObserver)

        // Every emission of phFlow rebinds all items, until destroy().
        phFlowSubscription = PremiumHelper.getInstance()
            .phFlow
            .subscribe { notifyDataSetChanged() }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_TYPE_ADS) {
            // Create AdView container as RecyclerView item
            val adView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_ph_adapter_ad_view, parent, false)
            AdRecyclerViewHolder(adView)
        } else {
            val itemHolder = adapter.onCreateViewHolder(parent, viewType)
            // Grid only, once: measures the first wrapped item, unbounded in both directions, so
            // ad cells can match the row height. The refresh is posted rather than run during
            // view creation.
            if(adLoader.isGridLayout() && gridItemLayoutHeight == 0){
                itemHolder.itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                gridItemLayoutHeight = itemHolder.itemView.measuredHeight
                recyclerView.post {
                    notifyGridItemsChanged()
                }
            }
            itemHolder
        }
    }

    /**
     * Left empty because binding happens in the payload overload below, which RecyclerView calls
     * instead.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (getItemViewType(position) == ITEM_TYPE_ADS) {
            val adViewContainer = (viewHolder as AdRecyclerViewHolder).containerView
            if(adLoader.isGridLayout() && gridItemLayoutHeight != 0){
                val lp = adViewContainer.layoutParams
                lp.height = gridItemLayoutHeight
                adViewContainer.layoutParams = lp
            }
            // Example: with fixed-position ads every row uses ad 0. Otherwise, with interval 10,
            // rows 10, 21 and 32 give indexes 1, 2 and 3.
            val adPosition = if (adLoader.isFixedPositionAds()) {
                0
            } else {
                position / adLoader.repeatInterval
            }

            // A new scope is created for each bind. getAdView runs on IO, and the view is attached
            // back on Main. Nothing is attached if it returns null, and any exception is reported
            // to Crashlytics.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val adView = adLoader.getAdView(adPosition)
                    withContext(Dispatchers.Main) {
                        // A holder that was rebound or reused meanwhile is left to its newer bind.
                        adView?.takeIf { viewHolder.adapterPosition == position }?.let { ad ->
                            // AdView can only have one parent.
                            if (ad.parent != null) {
                                (ad.parent as ViewGroup).removeView(ad)
                            }
                            // The width is fixed to the container and the height is left free, so
                            // the ad chooses its own height for that width.
                            ad.measure(
                                View.MeasureSpec.makeMeasureSpec(
                                    adViewContainer.width,
                                    View.MeasureSpec.EXACTLY
                                ),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                            )
                            ad.layout(
                                0,
                                0,
                                adViewContainer.measuredWidth,
                                adViewContainer.measuredHeight
                            )
                            // A rebound holder drops the ad it showed before.
                            adViewContainer.removeAllViews()
                            adViewContainer.addView(ad)
                        }
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
        } else {
            if(repeatIntervalUpdate){
                repeatIntervalUpdate = false
                // The listener is one-shot: it removes itself and the flag is already cleared. It
                // waits for the first pre-draw so that the item has a real height.
                viewHolder.itemView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Remove the listener to avoid duplicate callbacks
                        viewHolder.itemView.viewTreeObserver.removeOnPreDrawListener(this)

                        // Measure the item's height
                        val multiplier =  if(adLoader.isGridLayout()) adLoader.gridLayoutSpan else 1
                        val itemHeight = viewHolder.itemView.height
                        // Example: a visible height of 1000 and an item height of 300 give
                        // ceil(3.33) = 4 rows. With span 2 that makes 8 items, so the interval
                        // becomes 7.
                        val itemsPerScreen = ceil(getScrollViewHeight(recyclerView).toDouble() / itemHeight).toInt() * multiplier
                        // An item at least as tall as the list gets an ad after every item.
                        adLoader.updateRepeatInterval(maxOf(itemsPerScreen - 1, 1))
                        recyclerView.post {
                            notifyDataSetChanged()
                        }
                        return true
                    }
                })
            }
            // Wrapped items are bound at their position in the wrapped list, not at their position
            // in the combined list.
            val originalPosition = adLoader.getOriginalPosition(position)
            adapter.onBindViewHolder(viewHolder, originalPosition, payloads)
        }
    }

    private fun getAdItemId(position: Int): Int {
        return position
    }

    // Navigate up a viewHolder view's parent hierarchy to check if the view is inside a ScrollView
    protected fun getScrollViewHeight(view: RecyclerView): Int {
        // Falls back to the RecyclerView's own height when no scroll view encloses it.
        return getScrollViewInHierarchy(view)?.height ?: view.height
    }

    private fun getScrollViewInHierarchy(view: View): FrameLayout? {
        val parent = view.parent
        // ScrollView and NestedScrollView both extend FrameLayout, so this cast holds.
        if ((parent is ScrollView || parent is NestedScrollView)) return parent as FrameLayout
        // The climb stops at the root view, which means there is no enclosing scroll view.
        if (parent == view.rootView) return null

        return getScrollViewInHierarchy(parent as View)
    }

    private fun notifyGridItemsChanged(){
        val span = adLoader.gridLayoutSpan
        if(span < 0) return
        // Rebinds rows 0 through span inclusive (span 3 notifies four rows), so that ads already
        // bound pick up gridItemLayoutHeight.
        for(i in 0..span){
            notifyItemChanged(i)
        }
    }

    /**
     * Unregisters the observer from the wrapped adapter and disposes the phFlow subscription.
     * Until this is called, phFlow keeps triggering full refreshes.
     */
    fun destroy() {
        if (adapter.hasObservers()) {
            adapter.unregisterAdapterDataObserver(dataObserver)
        }
        phFlowSubscription.dispose()
    }

    override fun getItemCount(): Int {
        return adLoader.getItemCount(adapter.itemCount)
    }

    override fun getItemId(position: Int): Long {
        return when {
            // Without stable ids in the wrapped adapter, no row has an id, ad rows included.
            !adapter.hasStableIds() -> RecyclerView.NO_ID
            // Rows that adLoader reports as filled use their combined position as their id. All
            // other rows take the wrapped item's id at the converted position.
            adLoader.isFilledPosition(position) -> getAdItemId(position).toLong()
            else -> adapter.getItemId(adLoader.getOriginalPosition(position))
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (adLoader.isAdPosition(position)) {
            ITEM_TYPE_ADS
        } else {
            adapter.getItemViewType(adLoader.getOriginalPosition(position))
        }
    }

    /**
     * Called by adLoader, which had this set as its adListener in init.
     */
    override fun onAdsLoaded() {
        // Rebinds the ad rows, which were bound empty while the ads were loading. Example: with
        // interval 10 the ad rows are 10, 21, 32...
        for (i in 0 until itemCount) {
            if (adLoader.isAdPosition(i)) notifyItemChanged(i)
        }
    }

    // Delegate all holder related calls to original adapter.
    // Except calls for AdView holder
    override fun onFailedToRecycleView(viewHolder: RecyclerView.ViewHolder): Boolean {
        // Ad holders get the base behaviour, and all others are forwarded, so the wrapped adapter
        // only sees holders it created.
        return if (viewHolder is AdRecyclerViewHolder) {
            super.onFailedToRecycleView(viewHolder)
        } else {
            adapter.onFailedToRecycleView(viewHolder)
        }
    }

    override fun onViewAttachedToWindow(viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is AdRecyclerViewHolder) {
            super.onViewAttachedToWindow(viewHolder)
        } else {
            adapter.onViewAttachedToWindow(viewHolder)
        }
    }

    override fun onViewDetachedFromWindow(viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is AdRecyclerViewHolder) {
            super.onViewDetachedFromWindow(viewHolder)
        } else {
            adapter.onViewDetachedFromWindow(viewHolder)
        }
    }

    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is AdRecyclerViewHolder) {
            // The container is cleared only when adLoader reports the row as filled. Otherwise it
            // keeps its views for reuse.
            if (adLoader.isFilledPosition(viewHolder.adapterPosition)) {
                viewHolder.containerView.removeAllViews()
            }

            super.onViewRecycled(viewHolder)
        } else {
            adapter.onViewRecycled(viewHolder)
        }
    }

    override fun setHasStableIds(hasStableIds: Boolean) {
        super.setHasStableIds(hasStableIds)

        // The observer is removed first, because RecyclerView rejects a stable-ids change on an
        // adapter that has observers. It is then added back so that change events keep flowing.
        adapter.unregisterAdapterDataObserver(dataObserver)
        adapter.setHasStableIds(hasStableIds)
        adapter.registerAdapterDataObserver(dataObserver)
    }
}
