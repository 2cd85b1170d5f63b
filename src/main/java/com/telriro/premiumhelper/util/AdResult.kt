/*
 * The outcome of one ad load; Failure's Nothing type parameter lets it stand for an AdResult of
 * any type.
 */
package com.telriro.premiumhelper.util

/** The outcome of an ad load: the ad, or why there is none. */
sealed class AdResult<out T> {
    data class Success<out T>(val value: T) : AdResult<T>()
    data class Failure(val error: Throwable) : AdResult<Nothing>()
}
