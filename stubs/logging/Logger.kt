/*
 * Stand-in for the premium-helper SDK's logger (no registry here serves it): hands on to Timber.
 */
package logging

import timber.log.Timber

object Logger {
    fun error(message: String) = Timber.e(message)

    fun debug(message: String) = Timber.d(message)
}
