/*
 * Exercises GameEngine on a 16 by 9 board of 144 cells, where index = row * 9 + column, so the
 * usual opening tap (8, 4) is cell 76. Each test builds a fresh engine, opens the board with
 * reveal, drives reveal, toggleFlag, chord, pause and resume, and reads the outcome through
 * isMineAt, stateAt, adjacentAt, mineIndexes, the counters and result(). Time comes only from the
 * now field, which the engine reads through the lambda it gets, so the clock moves only when a
 * test moves it.
 */
package pl.draririo.saper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GameEngineTest {
    /**
     * Fake clock shared by every engine this test instance builds; it starts at 0 and changes only
     * when a test assigns it.
     */
    private var now = 0L
    /**
     * pauseFreezesTheClockAndBlocksMoves shows that the lambda's readings count nanoseconds:
     * 2_000_000_000 of them come out of elapsedMs as 2000.
     */
    private fun engine(seed: Long = 42L, mines: Int = 16) = GameEngine(Difficulty.EASY, seed, mines) { now }

    /**
     * Walks all 144 indexes, so it is only meaningful once the mines are in place, which every
     * caller ensures by revealing first.
     */
    private fun GameEngine.safeCells() = (0 until 144).filter { !isMineAt(it) }

    @Test
    fun firstRevealIsNeverAMineAndTheSameSeedRebuildsTheSameBoard() {
        // 120 mines leave 24 safe cells, so each of the 31 seeds tests whether the first tap still
        // gets its mine-free corner.
        for (seed in 0L..30L) {
            val first = engine(seed, mines = 120)
            assertTrue(first.reveal(0, 0))
            assertFalse(first.finished && !first.won)
            // Indexes 0, 1, 9 and 10 are the corner cell (0, 0) and its three neighbours, so the
            // whole neighbourhood of the first tap stays free of mines.
            listOf(0, 1, 9, 10).forEach { assertFalse(first.isMineAt(it)) }
            val again = engine(seed, mines = 120).apply { reveal(0, 0) }
            // Same seed and same first tap must yield the same mine layout, which result() relies
            // on when it reports only the seed and the transcript.
            assertEquals(first.mineIndexes(), again.mineIndexes())
            assertEquals(120, first.mineIndexes().size)
        }
    }

    @Test
    fun revealFloodsZeroCellsAndStopsAtNumbers() {
        val game = engine(seed = 7L, mines = 1)
        game.reveal(0, 0)
        // One mine: every other cell is revealed by the flood from the first tap, and that wins.
        assertEquals(143, game.safeRevealed)
        assertTrue(game.finished && game.won)
        val mine = game.mineIndexes().single()
        // After a win the lone mine is still HIDDEN, so winning neither flags nor reveals the
        // remaining mines.
        assertEquals(CellState.HIDDEN, game.stateAt(mine))
        val numbered = (0 until 144).filter { game.adjacentAt(it) > 0 }
        assertTrue(numbered.isNotEmpty() && numbered.all { game.stateAt(it) == CellState.REVEALED })
    }

    @Test
    fun chordRevealsOnlyWhenFlagsMatchTheNumber() {
        val game = engine(seed = 3L, mines = 40)
        game.reveal(8, 4)
        val cell = (0 until 144).first { index ->
            game.stateAt(index) == CellState.REVEALED && game.adjacentAt(index) > 0 &&
                neighbours(index).any { game.stateAt(it) == CellState.HIDDEN && !game.isMineAt(it) }
        }
        val (row, column) = cell / 9 to cell % 9
        // With no flags placed the chord is refused and returns false.
        assertFalse(game.chord(row, column))
        val mines = neighbours(cell).filter { game.isMineAt(it) }
        mines.forEach { game.toggleFlag(it / 9, it % 9) }
        val movesBefore = game.moveCount
        assertTrue(game.chord(row, column))
        // The chord counts as exactly one move, however many cells it opens.
        assertEquals(movesBefore + 1, game.moveCount)
        assertTrue(neighbours(cell).all { it in mines || game.stateAt(it) == CellState.REVEALED })
        // With the right count but a wrong flag, the chord opens the unflagged mine.
        val other = engine(seed = 3L, mines = 40).apply { reveal(8, 4) }
        val wrong = neighbours(cell).first { other.stateAt(it) == CellState.HIDDEN && !other.isMineAt(it) }
        (mines.drop(1) + wrong).forEach { other.toggleFlag(it / 9, it % 9) }
        assertTrue(other.chord(row, column))
        assertTrue(other.finished && !other.won)
        assertEquals(mines.first(), other.explodedCell)
    }

    /**
     * Lists the up to eight neighbours of an index, clipped to rows 0..15 and columns 0..8; for
     * index 0 it gives 1, 9 and 10.
     */
    private fun neighbours(index: Int) = (-1..1).flatMap { dr -> (-1..1).map { dc -> dr to dc } }
        .filter { it != 0 to 0 }.map { (dr, dc) -> index / 9 + dr to index % 9 + dc }
        .filter { (r, c) -> r in 0 until 16 && c in 0 until 9 }.map { (r, c) -> r * 9 + c }

    @Test
    fun flagsNeverOutnumberMinesAndRevealedCellsTakeNone() {
        val game = engine(mines = 2)
        game.reveal(8, 4)
        val hidden = (0 until 144).filter { game.stateAt(it) == CellState.HIDDEN }
        assertTrue(game.toggleFlag(hidden[0] / 9, hidden[0] % 9))
        assertTrue(game.toggleFlag(hidden[1] / 9, hidden[1] % 9))
        // The guard skips the check when the opening flood leaves only the two mines hidden.
        if (hidden.size > 2) assertFalse(game.toggleFlag(hidden[2] / 9, hidden[2] % 9))
        assertEquals(0, game.remainingMines)
        // Cell (8, 4) was just revealed, so it cannot take a flag.
        assertFalse(game.toggleFlag(8, 4))
        // Removing a flag also returns true, and remainingMines goes from 0 back to 1.
        assertTrue(game.toggleFlag(hidden[0] / 9, hidden[0] % 9))
        assertEquals(1, game.remainingMines)
    }

    @Test
    fun aMineLosesAndRevealingEverySafeCellWinsAndBothEndTheGame() {
        val lost = engine()
        lost.reveal(8, 4)
        val mine = lost.mineIndexes().first()
        lost.reveal(mine / 9, mine % 9)
        assertTrue(lost.finished && !lost.won)
        assertEquals(mine, lost.explodedCell)
        val hidden = lost.safeCells().first { lost.stateAt(it) == CellState.HIDDEN }
        assertFalse(lost.reveal(hidden / 9, hidden % 9))
        assertFalse(lost.toggleFlag(hidden / 9, hidden % 9))

        val won = engine()
        won.reveal(8, 4)
        won.safeCells().forEach { won.reveal(it / 9, it % 9) }
        assertTrue(won.finished && won.won)
        // -1 marks that no mine was hit.
        assertEquals(-1, won.explodedCell)
        // 144 cells minus 16 mines leaves 128 safe cells.
        assertEquals(128, won.safeRevealed)
    }

    @Test
    fun pauseFreezesTheClockAndBlocksMoves() {
        val game = engine()
        game.pause()
        // Pausing before the first reveal leaves paused false, because the clock has not started
        // yet.
        assertFalse(game.paused)
        now = 1_000_000_000L
        game.reveal(8, 4)
        now += 2_000_000_000L
        game.pause()
        now += 5_000_000_000L
        // Only the 2 s between the reveal and the pause count; the 5 s spent paused do not.
        assertEquals(2000L, game.elapsedMs())
        val hidden = game.safeCells().first { game.stateAt(it) == CellState.HIDDEN }
        assertFalse(game.reveal(hidden / 9, hidden % 9))
        assertFalse(game.toggleFlag(hidden / 9, hidden % 9))
        game.resume()
        now += 1_000_000_000L
        // 2000 ms from before the pause plus 1000 ms after resume gives 3000.
        assertEquals(3000L, game.elapsedMs())
        assertTrue(game.reveal(hidden / 9, hidden % 9))
    }

    @Test
    fun resultCarriesTheTranscriptRulesAndFinalScore() {
        val game = engine()
        // Before the first move there is no result.
        assertNull(game.result())
        game.reveal(8, 4)
        val mine = game.mineIndexes().first()
        val safe = game.safeCells().first { game.stateAt(it) == CellState.HIDDEN }
        game.toggleFlag(mine / 9, mine % 9)
        game.toggleFlag(safe / 9, safe % 9)
        // During play the visible score counts zero correct flags even though one flag lies on a
        // mine, and it counts 3 moves: the reveal and two flags.
        assertEquals(game.visibleScore(), MinesweeperScoring.calculate(Difficulty.EASY, game.safeRevealed, 0, 3, false))
        game.toggleFlag(safe / 9, safe % 9)
        game.reveal(safe / 9, safe % 9)
        val other = game.mineIndexes().last()
        game.reveal(other / 9, other % 9)
        val result = game.result()!!
        // Every reveal (r) and flag toggle (f) is logged with its cell index; removing the flag
        // from safe logs a second f:safe, and the first entry is cell 76.
        assertEquals("r:76,f:$mine,f:$safe,f:$safe,r:$safe,r:$other", result.transcript)
        assertEquals(MinesweeperScoring.RULES_VERSION, result.rulesVersion)
        // Only the flag still on a mine counts as correct; the flag on safe was removed before the
        // end.
        assertEquals(1, result.correctFlags)
        assertEquals(76, result.firstCell)
        assertEquals(6, result.moveCount)
        assertEquals(MinesweeperScoring.calculate(Difficulty.EASY, game.safeRevealed, 1, 6, false), result.score)
        // The default seed 42 written as eight hex digits.
        assertEquals("0000002a", result.seedHex)
    }
}
