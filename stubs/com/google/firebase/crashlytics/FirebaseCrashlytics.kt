/*
 * Stand-in for Firebase Crashlytics (crash reporting; no registry here serves it): logs the
 * exception through Timber instead of reporting it.
 */
package com.google.firebase.crashlytics

import timber.log.Timber

class FirebaseCrashlytics private constructor() {

    /**
     * Nothing is stored or sent, unlike Crashlytics.
     */
    fun recordException(throwable: Throwable) = Timber.e(throwable)

    companion object {
        private val instance = FirebaseCrashlytics()

        fun getInstance(): FirebaseCrashlytics = instance
    }
}
