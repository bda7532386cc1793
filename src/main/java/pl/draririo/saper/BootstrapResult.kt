/*
 * Pairs a token string with a PlayerProfile in one value.
 */
package pl.draririo.saper

data class BootstrapResult(val token: String, val profile: PlayerProfile)
