/*
 * Immutable record of a game's finished result, optional token and millisecond timestamp.
 */
package pl.draririo.saper

data class PendingGameScore(
    val gameId: String,
    val result: FinishedGameResult,
    val profileToken: String?,
    val queuedAtMs: Long
)
