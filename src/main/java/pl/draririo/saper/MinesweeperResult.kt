/*
 * One finished game's outcome, seed, first cell, timing, counters, score, rules version and move
 * transcript.
 */
package pl.draririo.saper

data class MinesweeperResult(
    val won: Boolean,
    val difficulty: Difficulty,
    val mineCount: Int,
    val seedHex: String,
    val firstCell: Int,
    val durationMs: Long,
    val moveCount: Int,
    val safeRevealed: Int,
    val correctFlags: Int,
    val score: Int,
    val rulesVersion: Int,
    val transcript: String
)
