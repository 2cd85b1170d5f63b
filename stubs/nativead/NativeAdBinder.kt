/*
 * Stand-in for the premium-helper SDK's native ad binder (no registry here serves it): the
 * activity and layout an ad is inflated for, and the ids of the views the SDK would fill.
 */
package nativead

import android.app.Activity
import androidx.annotation.LayoutRes

class NativeAdBinder(
    val activity: Activity,
    @LayoutRes val layoutId: Int,
    val adContainerId: Int,
    val primaryId: Int,
    val secondaryId: Int,
    val bodyId: Int,
    val iconId: Int,
    val mediaViewId: Int,
    val callToActionId: Int,
    val ratingBarId: Int,
    val shimmerId: Int,
)
