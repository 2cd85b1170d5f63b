/*
 * Stand-in for the premium-helper SDK's ad load error (no registry here serves it).
 */
package ads

data class AdLoadError(val message: String?)
