/*
 * Maps positions between a list's own items and an adapter list with ad slots mixed in, and
 * supplies the ad views for those slots. At construction the settings are copied, ads are switched
 * on or off by mode, and a preloading instance sets the shared preload count. startPreloadingAds
 * must then be called to fill the banner or native view list through a chain of IO coroutines,
 * which ends by calling adListener on Main. getAdView either cycles through the preloaded views
 * or, when preloadedAdsCount is zero, loads one view on demand. Every position method returns its
 * input unchanged while a purchase is active or ads are disabled.
 */
package com.telriro.premiumhelper.ui.phadsadapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.LayoutRes
import ads.AdLoadError
import com.prisanex.iphonewallpaper.R
import com.telriro.premiumhelper.util.AdResult
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.runBlocking
import logging.Logger
import nativead.NativeAdBinder
import nativead.NativeAdCallback
import premium.PremiumHelper

class AdLoader(
    private val activity: Activity,
    internal val adSettings: AdSettings,
    internal val preloadedAdsCount: Int = 0,
) {

    companion object {
        const val DEFAULT_REPEAT_INTERVAL = 33
        /**
         * Shared by all AdLoader instances. It is only overwritten by one that preloads, and both
         * load chains stop when their index reaches it.
         */
        var PRELOADED_ADS_SIZE: Int = 0
    }

    /**
     * Zero means no grid; isGridLayout tests only this.
     */
    internal var gridLayoutSpan = 0
    private var bannerAdLayout : Int
    /**
     * Positions in the combined adapter list, not in the original list, since isAdPosition checks
     * the adapter position against them directly.
     */
    private var fixedAdPositions: Set<Int> = emptySet()
    private var nativeAdLayout : Int
    internal var repeatInterval: Int = DEFAULT_REPEAT_INTERVAL
    internal var showOneAdPerScreen: Boolean = false
    /**
     * Set once at construction by validateAdsEnabled; updateRepeatInterval does not recompute it.
     */
    private var adsEnabled = true
    // Filled on IO or Main and read on IO threads.
    private val nativeAds = Collections.synchronizedList(mutableListOf<View>())
    private val bannerAds = Collections.synchronizedList(mutableListOf<View>())
    internal var adListener: AdListener? = null

    init {
        // Must run before validateAdsEnabled, which reads the repeatInterval, showOneAdPerScreen
        // and fixedAdPositions copied here.
        initAdSettings()
        validateAdsEnabled()
        if(isPreloadingAds()) PRELOADED_ADS_SIZE = preloadedAdsCount
        nativeAdLayout = R.layout.item_native_ad_layout
        bannerAdLayout = R.layout.item_ph_adapter_banner
    }

    private fun countIntegersSmallerOrEQThan(x: Int) =
        fixedAdPositions.count { it <= x }

    private fun countIntegersSmallerThan(x: Int) =
        fixedAdPositions.count { it < x }

    /**
     * Read on every call, so an active purchase turns every mapping into the identity at once.
     */
    private fun areAdsEnabled() : Boolean = !PremiumHelper.getInstance().hasActivePurchase() && adsEnabled

    /**
     * Subtracts the ad slots lying before the position, e.g. fixed {2,5} and position 4 gives
     * 4-1=3.
     */
    private fun getFixedPositionPosition(phAdsPosition : Int): Int {
        if (!areAdsEnabled()) return phAdsPosition
        return phAdsPosition - (countIntegersSmallerThan(phAdsPosition))
    }

    /**
     * Inclusive range; a negative bound gives an empty range and a count of 0.
     */
    private fun getTotalFixedPosAdsInRange(xEQ: Int): Int =
        (0..xEQ).count{ fixedAdPositions.contains(it) }

    private fun initAdSettings() {
        repeatInterval = adSettings.repeatInterval
        showOneAdPerScreen = adSettings.oneAdPerScreen
        fixedAdPositions = adSettings.fixedAdPositions
    }

    private fun initNativeAd() {
        loadNativeAd(getNativeAdBinder())
    }

    private fun getNativeAdBinder(): NativeAdBinder {
        return NativeAdBinder(
            activity,
            nativeAdLayout,
            R.id.main_ad_container,
            R.id.primary,
            R.id.secondary,
            R.id.body,
            R.id.icon,
            R.id.media_view,
            R.id.cta,
            R.id.rating_bar,
            R.id.native_ad_shimmer
        )
    }

    private fun isPreloadingAds(): Boolean = preloadedAdsCount != 0

    // Loads banner ads one after another until PRELOADED_ADS_SIZE is reached, then notifies the listener.
    private fun loadBannerAd(loadedAdIndex: Int = 0) {
        if (loadedAdIndex >= PRELOADED_ADS_SIZE) {
            CoroutineScope(Dispatchers.Main).launch {
                adListener?.onAdsLoaded()
            }
            return
        }
        // Each step launches a fresh coroutine from finally, so a failed inflation still moves the
        // chain on. A failure adds nothing, so bannerAds can end up shorter than the count.
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            try {
                withContext(Dispatchers.Main) {
                    val layoutInflater = LayoutInflater.from(activity)
                    val bannerView = layoutInflater.inflate(bannerAdLayout,null)
                    bannerAds.add(bannerView)
                }
            } catch (e: Exception) {
                Logger.error("Failed to load ad: ${e.message}")
            } finally {
                loadBannerAd(loadedAdIndex + 1)
            }
        }
    }

    // Loads native ads one after another until PRELOADED_ADS_SIZE is reached, then notifies the listener.
    private fun loadNativeAd(binder: NativeAdBinder, loadedAdIndex: Int = 0) {
        if (loadedAdIndex >= PRELOADED_ADS_SIZE){
            CoroutineScope(Dispatchers.Main).launch {
                adListener?.onAdsLoaded()
            }
            return
        }
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            try {
                // Only the returned result is stored; the callback just logs.
                val result = PremiumHelper.getInstance().adManager.loadNativeAdWithResult(
                    binder,
                    object : NativeAdCallback {
                        override fun onAdFailedToLoad(error: AdLoadError) {
                            Logger.error("onAdFailedToLoad()->" + " Error: $error")
                        }
                        override fun onAdLoaded(adView: View) {
                            Logger.debug("onAdLoaded()->" + " called")
                        }
                    },
                    false,
                    null
                )
                (result as? AdResult.Success)?.value?.let {
                    nativeAds.add(it)
                }
            } catch (e: Exception) {
                Logger.error("Failed to load ad: ${e.message}")
            } finally {
                loadNativeAd(binder, loadedAdIndex + 1)
            }
        }
    }

    // Blocks the calling thread until the banner view has been inflated.
    private suspend fun loadSingleBannerAdView(): View? {
        var bannerview: View? = null
        // The view is passed out through the captured variable, and join makes sure that write has
        // finished before it is returned.
        val job = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            try {
                withContext(Dispatchers.Main) {
                    val layoutInflater = LayoutInflater.from(activity)
                    bannerview = layoutInflater.inflate(bannerAdLayout,null)
                    // Unbounded in both directions, so the banner reports its natural size.
                    bannerview?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                }
            } catch (e: Exception) {
                Logger.error("Failed to load ad: ${e.message}")
            }
        }
        runBlocking { job.join() }
        return bannerview
    }

    // Blocks the calling thread until the native ad has been loaded or failed.
    private suspend fun loadSingleNativeAdView(): View? {
        var nativeAdView: View? = null
        val job = CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            try {
                val result =
                    PremiumHelper.getInstance().adManager.loadNativeAdWithResult(getNativeAdBinder(), null, false, null)
                nativeAdView = (result as? AdResult.Success)?.value
            } catch (e: Exception) {
                Logger.error("Failed to load ad: ${e.message}")
            }
        }
        runBlocking { job.join() }
        return nativeAdView
    }

    private fun validateAdsEnabled(){
        // An unknown mode type disables ads. In interval mode this also keeps a repeatInterval of
        // zero out of the divisions below.
        adsEnabled = when (adSettings.adMode.type) {
            AdMode.TYPE_INTERVAL -> {
                repeatInterval > 0
            }
            AdMode.TYPE_ONE_AD_PER_PAGE -> {
                showOneAdPerScreen
            }
            AdMode.TYPE_FIXED_POSITIONS -> {
                fixedAdPositions.isNotEmpty()
            }
            else -> { false }
        }
    }

    /**
     * Preloaded views are reused in a cycle, e.g. with 3 views position 7 gets index 1. An empty
     * list yields null.
     */
    internal suspend fun getAdView(position: Int) : View? = when (adSettings.adType){
        PhAdsAdapter.AdType.BANNER -> {
            if (isPreloadingAds()) {
                if (bannerAds.isEmpty()) null
                else {
                    bannerAds[position % bannerAds.size]
                }
            } else loadSingleBannerAdView()
        }
        PhAdsAdapter.AdType.NATIVE -> {
            if (isPreloadingAds()) {
                if (nativeAds.isEmpty()) null
                else {
                    nativeAds[position % nativeAds.size]
                }
            } else loadSingleNativeAdView()
        }
    }

    fun getItemCount(originalSize: Int): Int {
        if (!areAdsEnabled()) return originalSize
        // Every fixed position counts, even one beyond the list's end.
        if(isFixedPositionAds()) return originalSize + fixedAdPositions.size
        // With interval 3, ten items give 10/3=3 ads, for 13 rows.
        val totalAds = originalSize / repeatInterval
        return originalSize + totalAds
    }

    fun getOriginalPosition(adsPosition: Int): Int {
        if (!areAdsEnabled()) return adsPosition
        if (isFixedPositionAds()) return getFixedPositionPosition(adsPosition)
        // With interval 3, adapter position 5 gives 5-(6/4)=4, since one ad sits at 3.
        return adsPosition - ((adsPosition + 1) / (repeatInterval + 1))
    }

    fun getPhAdsPosition(originalPosition: Int): Int {
        if (!areAdsEnabled()) return originalPosition
        // Interval: original 4 with interval 3 gives 4+4/3=5. Fixed {2,5}: original 4 counts one
        // slot at or below it, so the range is 0..5, which holds both, giving 6.
        return originalPosition + (if (isFixedPositionAds()) {
            getTotalFixedPosAdsInRange(
                originalPosition + countIntegersSmallerOrEQThan(originalPosition)
            )
        } else originalPosition / repeatInterval)
    }

    fun isAdPosition(position: Int): Boolean {
        if (!areAdsEnabled()) return false
        return if (isFixedPositionAds()) {
            fixedAdPositions.contains(position)
        } else {
            (position + 1) % (repeatInterval + 1) == 0
        }
    }

    fun isFilledPosition(position: Int) = isAdPosition(position)

    fun isFixedPositionAds(): Boolean =  adSettings.adMode.type == AdMode.TYPE_FIXED_POSITIONS

    fun isGridLayout() : Boolean = gridLayoutSpan != 0

    fun setBannerAdLayout(bannerAdLayout: Int) {
        this.bannerAdLayout = bannerAdLayout
    }

    fun setGridLayoutSpan(gridLayoutSpan: Int) {
        this.gridLayoutSpan = gridLayoutSpan
    }

    fun setNativeAdLayout(@LayoutRes nativeAdLayout: Int) {
        this.nativeAdLayout = nativeAdLayout
    }

    internal fun startPreloadingAds() {
        if (adSettings.adType == PhAdsAdapter.AdType.BANNER) {
            loadBannerAd()
        } else if (adSettings.adType == PhAdsAdapter.AdType.NATIVE) {
            initNativeAd()
        }
    }

    /**
     * Changes only the interval used by the position math, not adsEnabled.
     */
    internal fun updateRepeatInterval(repeatInterval: Int) {
        this.repeatInterval = repeatInterval
    }
}
