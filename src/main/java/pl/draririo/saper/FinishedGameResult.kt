/*
 * Holds one finished board with its seed, first cell, timing, move counts and transcript, tagged
 * with its run, level and rules version.
 */
package pl.draririo.saper

data class FinishedGameResult(
    val gameId: String,
    val runId: String,
    val boardLevel: Int,
    val won: Boolean,
    val difficulty: Difficulty,
    val mineCount: Int,
    val runScoreBefore: Int,
    val seedHex: String,
    val firstCell: Int,
    val durationMs: Long,
    val moveCount: Int,
    val safeRevealed: Int,
    val correctFlags: Int,
    val score: Int,
    val rulesVersion: Int,
    val transcript: String,
)
