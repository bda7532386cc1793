/*
 * Scores a game as the sum of four terms: reveals, correct flags, a bonus for making fewer moves
 * than the board has cells, and a win bonus, each scaled by a difficulty weight of 1, 2 or 3.
 */
package pl.draririo.saper

object MinesweeperScoring {
    const val RULES_VERSION = 4

    fun calculate(
        difficulty: Difficulty,
        safeRevealed: Int,
        correctFlags: Int,
        moveCount: Int,
        won: Boolean,
        mineCount: Int = difficulty.mines
    ): Int {
        val weight = when (difficulty) {
            Difficulty.EASY -> 1
            Difficulty.MEDIUM -> 2
            Difficulty.EXPERT -> 3
        }
        // Counters are clamped first, so, for example, safe reveals never exceed the board's
        // non-mine cells.
        val mines = mineCount.coerceIn(1, 120)
        val safe = safeRevealed.coerceIn(0, difficulty.columns * difficulty.rows - mines)
        val flags = correctFlags.coerceIn(0, mines)
        val moves = moveCount.coerceAtLeast(0)

        val revealPoints = safe * 10 * weight
        val flagPoints = flags * 25 * weight
        // Bonus efektywności naliczamy tylko gdy gracz naprawdę ujawnił coś na
        // planszy (safe > 0).
        val efficiencyPoints = if (safe > 0) {
            // With 100 cells, 60 moves and weight 2, this gives 40 * 5 * 2 = 400.
            val totalCells = difficulty.columns * difficulty.rows
            (totalCells - moves).coerceAtLeast(0) * 5 * weight
        } else {
            0
        }
        val victoryBonus = if (won) 500 * weight else 0

        return revealPoints + flagPoints + efficiencyPoints + victoryBonus
    }
}
