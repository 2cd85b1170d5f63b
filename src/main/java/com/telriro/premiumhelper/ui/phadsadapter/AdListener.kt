/*
 * Callback that tells the ads code its preloaded ads have finished loading.
 */
package com.telriro.premiumhelper.ui.phadsadapter

interface AdListener {
    /** Called on the main thread once the preloaded ads have loaded. */
    fun onAdsLoaded()
}
