package pl.draririo.saper

object SaperSeriesRules {
    /** GameEngine accepts at most this many mines. */
    private const val MAX_MINES = 120

    /**
     * Board 1 (and below) has the difficulty's mines; each further board adds an eighth of them,
     * e.g. EASY 16, 18, 20… and EXPERT 64, 72, 80…, never past GameEngine's limit.
     */
    fun mineCount(difficulty: Difficulty, boardLevel: Int): Int {
        val step = (difficulty.mines / 8).coerceAtLeast(1)
        return (difficulty.mines + (boardLevel - 1).coerceAtLeast(0) * step).coerceAtMost(MAX_MINES)
    }
}
