/*
 * Stand-in for the premium-helper ad and billing SDK (no registry here serves it): the user is
 * unpaid unless a test's own call sets a purchase, and native ads are the binder's layout inflated.
 */
package premium

import android.view.LayoutInflater
import android.view.View
import ads.AdLoadError
import com.telriro.premiumhelper.util.AdResult
import io.reactivex.rxjava3.subjects.PublishSubject
import nativead.NativeAdBinder
import nativead.NativeAdCallback

class PremiumHelper private constructor() {

    class AdManager {
        fun loadNativeAdWithResult(
            binder: NativeAdBinder,
            callback: NativeAdCallback?,
            isExitAd: Boolean,
            adUnitId: String?
        ): AdResult<View> = try {
            val adView = LayoutInflater.from(binder.activity).inflate(binder.layoutId, null)
            callback?.onAdLoaded(adView)
            AdResult.Success(adView)
        } catch (e: Exception) {
            callback?.onAdFailedToLoad(AdLoadError(e.message))
            AdResult.Failure(e)
        }
    }

    val adManager = AdManager()

    /** Emits the new purchase state whenever it changes. */
    val phFlow: PublishSubject<Boolean> = PublishSubject.create()

    private var activePurchase = false

    fun hasActivePurchase(): Boolean = activePurchase

    fun setActivePurchase(active: Boolean) {
        if (active == activePurchase) return
        activePurchase = active
        phFlow.onNext(active)
    }

    companion object {
        private val instance = PremiumHelper()

        @JvmStatic
        fun getInstance(): PremiumHelper = instance
    }
}
