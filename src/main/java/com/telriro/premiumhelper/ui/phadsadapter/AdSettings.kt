package com.telriro.premiumhelper.ui.phadsadapter

/** Where and which ads PhAdsAdapter shows; AdLoader reads the fields that adMode calls for. */
data class AdSettings(
    val adMode: AdMode,
    val adType: PhAdsAdapter.AdType,
    val repeatInterval: Int = AdLoader.DEFAULT_REPEAT_INTERVAL,
    val oneAdPerScreen: Boolean = false,
    val fixedAdPositions: Set<Int> = emptySet(),
)
