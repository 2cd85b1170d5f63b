/*
 * Stand-in for the premium-helper SDK's native ad callback (no registry here serves it).
 */
package nativead

import android.view.View
import ads.AdLoadError

interface NativeAdCallback {
    fun onAdFailedToLoad(error: AdLoadError)

    fun onAdLoaded(adView: View)
}
