/*
 * Wraps an integer ad placement mode; as a data class, two instances with the same type compare
 * equal.
 */
package com.telriro.premiumhelper.ui.phadsadapter

/** How ad rows are placed; a type other than the constants below turns ads off. */
data class AdMode(val type: Int) {
    companion object {
        const val TYPE_INTERVAL = 0
        const val TYPE_ONE_AD_PER_PAGE = 1
        const val TYPE_FIXED_POSITIONS = 2
    }
}
