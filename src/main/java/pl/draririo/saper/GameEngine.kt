/*
 * Runs one Minesweeper board, keeping mine flags, neighbour counts and visible states in flat
 * row-major arrays indexed as row * columns + column. Mines are placed lazily on the first reveal
 * by a seeded xorshift shuffle, so the first cell and its neighbours are always mine-free, and the
 * same seed, first cell, board size and mine count give the same layout. reveal, chord and
 * toggleFlag append short move codes to a transcript and bump moveCount. Reveals flood-fill
 * outward from zero cells, and a mine hit or the last safe cell ends the game and freezes the
 * timer. Elapsed time is the injected nanosecond clock minus paused spans, and result() bundles a
 * finished game with its score.
 */
package pl.draririo.saper

import java.util.Locale
import kotlin.math.abs

/**
 * Only the low 32 bits of the seed are kept. nanoTime is the sole clock for all timing, so a fixed
 * function gives repeatable durations.
 */
class GameEngine(
    val difficulty: Difficulty = Difficulty.EASY,
    seed: Long = defaultSeed(),
    val mineCount: Int = difficulty.mines,
    private val nanoTime: () -> Long = System::nanoTime
) {
    companion object {
        /**
         * XORs the monotonic clock, the wall clock and the thread id, then folds the high 32 bits
         * onto the low ones and masks, so the result always lies in 0..0xffffffff.
         */
        fun defaultSeed(): Long {
            val seed = (System.nanoTime() xor System.currentTimeMillis() xor Thread.currentThread().id)
            return (seed xor (seed ushr 32)) and UINT_MASK
        }
        private const val UINT_MASK = 0xffff_ffffL
        /**
         * Replaces a zero seed in XorShift32, because xorshift maps a zero state to zero forever.
         */
        private const val DEFAULT_NON_ZERO_SEED = 0x6d2b_79f5L
    }

    private val totalCells = difficulty.columns * difficulty.rows
    private val mines = BooleanArray(totalCells)
    private val adjacent = IntArray(totalCells)
    private val states = Array(totalCells) { CellState.HIDDEN }
    /**
     * Holds "r:", "c:" or "f:" followed by the cell index, one entry per recorded move; result()
     * joins them with commas, as in "r:40,f:12,c:31".
     */
    private val moves = ArrayList<String>(128)
    private val seedValue = seed and UINT_MASK
    /**
     * Stays false until the first reveal places the mines, and until then mines is all false.
     */
    private var generated = false

    /**
     * Eight lowercase, zero-padded hex digits, so seed 255 gives "000000ff".
     */
    val seedHex: String get() = "%08x".format(Locale.US, seedValue)
    var firstCell: Int = -1
        private set
    var explodedCell: Int = -1
        private set
    var moveCount: Int = 0
        private set
    var safeRevealed: Int = 0
        private set
    var flaggedCount: Int = 0
        private set
    var started: Boolean = false
        private set
    var finished: Boolean = false
        private set
    var won: Boolean = false
        private set
    var paused: Boolean = false
        private set
    private var startedAtNanos: Long = 0L
    private var pausedAtNanos: Long = 0L
    private var pausedTotalNanos: Long = 0L
    private var frozenDurationMs: Long = 0L

    init {
        require(mineCount in 1..120) { "Nieprawidłowa liczba min: $mineCount" }
        firstCell = -1
        explodedCell = -1
    }

    val remainingMines: Int get() = (mineCount - flaggedCount).coerceAtLeast(0)
    /**
     * Before generation no cell holds a mine, so this is 0; afterwards it counts flags that sit on
     * mines.
     */
    val correctFlaggedCount: Int get() = if (!generated) 0 else states.indices.count { states[it] == CellState.FLAGGED && mines[it] }
    fun currentScore(): Int = MinesweeperScoring.calculate(difficulty, safeRevealed, correctFlaggedCount, moveCount, finished && won, mineCount)
    /**
     * While the game runs, correct flags and the win bonus are left out, so the displayed score
     * does not move when a flag lands on a mine.
     */
    fun visibleScore(): Int = if (finished) currentScore() else MinesweeperScoring.calculate(difficulty, safeRevealed, 0, moveCount, false, mineCount)
    /**
     * With 9 columns, row 2, column 3 is index 21, and row(21) = 2, column(21) = 3. These
     * accessors do no bounds check, so callers need coordinates that pass isInside.
     */
    fun index(row: Int, column: Int): Int = row * difficulty.columns + column
    fun row(index: Int): Int = index / difficulty.columns
    fun column(index: Int): Int = index % difficulty.columns
    fun isInside(row: Int, column: Int): Boolean = row in 0 until difficulty.rows && column in 0 until difficulty.columns
    fun stateAt(row: Int, column: Int): CellState = states[index(row, column)]
    fun stateAt(index: Int): CellState = states[index]
    fun adjacentAt(row: Int, column: Int): Int = adjacent[index(row, column)]
    fun adjacentAt(index: Int): Int = adjacent[index]
    fun isMineAt(row: Int, column: Int): Boolean = mines[index(row, column)]
    fun isMineAt(index: Int): Boolean = mines[index]
    /**
     * Gives 0 before the first reveal and the frozen value after the end. Otherwise it is the
     * clock (or the pause instant) minus the start and the paused total, in whole ms; start 1.0 s,
     * now 4.5 s and 0.5 s paused give 3000.
     */
    fun elapsedMs(): Long = when {
        !started -> 0L
        finished -> frozenDurationMs
        else -> (((if (paused) pausedAtNanos else nanoTime()) - startedAtNanos - pausedTotalNanos).coerceAtLeast(0L) / 1_000_000L)
    }

    fun pause() { if (started && !finished && !paused) { paused = true; pausedAtNanos = nanoTime() } }
    /**
     * Adds the paused span to the total so elapsedMs skips it.
     */
    fun resume() { if (paused && !finished) { pausedTotalNanos += (nanoTime() - pausedAtNanos).coerceAtLeast(0L); pausedAtNanos = 0L; paused = false } }
    fun reveal(row: Int, column: Int): Boolean = if (!isInside(row, column)) false else reveal(index(row, column), recordMove = true)

    /**
     * Once a revealed number has exactly that many flagged neighbours, this reveals all of its
     * hidden neighbours as one move, "c:cell". A 2 with two flags and three hidden neighbours does
     * three reveals. If a flag is misplaced, one of those cells is a mine and the game is lost;
     * the later reveals then return false.
     */
    fun chord(row: Int, column: Int): Boolean {
        if (!isInside(row, column) || paused || finished) return false
        val cell = index(row, column)
        if (states[cell] != CellState.REVEALED || adjacent[cell] == 0) return false
        val neighbours = neighboursOf(cell)
        if (neighbours.count { states[it] == CellState.FLAGGED } != adjacent[cell]) return false
        val hidden = neighbours.filter { states[it] == CellState.HIDDEN }
        if (hidden.isEmpty()) return false
        moves += "c:$cell"; moveCount++
        hidden.forEach { reveal(it, recordMove = false) }
        checkWin()
        return true
    }

    /**
     * Flags may be placed before the first reveal, and a flagged cell cannot be revealed until it
     * is unflagged.
     */
    fun toggleFlag(row: Int, column: Int): Boolean {
        if (!isInside(row, column) || paused || finished) return false
        val cell = index(row, column)
        when (states[cell]) {
            CellState.HIDDEN -> {
                // Flags can never exceed mineCount, which keeps remainingMines at zero or above.
                if (flaggedCount >= mineCount) return false
                states[cell] = CellState.FLAGGED; flaggedCount++
            }
            CellState.FLAGGED -> { states[cell] = CellState.HIDDEN; flaggedCount-- }
            CellState.REVEALED -> return false
        }
        moves += "f:$cell"; moveCount++
        return true
    }

    /**
     * Returns null while the game is running or before any cell has been revealed.
     */
    fun result(): MinesweeperResult? = if (!finished || firstCell < 0) null else MinesweeperResult(
        won = won, difficulty = difficulty, mineCount = mineCount, seedHex = seedHex, firstCell = firstCell,
        durationMs = frozenDurationMs, moveCount = moveCount, safeRevealed = safeRevealed,
        correctFlags = correctFlaggedCount, score = currentScore(), rulesVersion = MinesweeperScoring.RULES_VERSION,
        transcript = moves.joinToString(",")
    )

    /**
     * Returns the mine indexes in ascending order, because LinkedHashSet keeps insertion order.
     */
    internal fun mineIndexes(): Set<Int> = mines.indices.filterTo(LinkedHashSet()) { mines[it] }

    private fun reveal(cell: Int, recordMove: Boolean): Boolean {
        if (paused || finished || states[cell] != CellState.HIDDEN) return false
        // Mines are generated before the mine check, so the first reveal can never hit one, and
        // the clock starts only after generation.
        if (!generated) { generate(cell); firstCell = cell; started = true; startedAtNanos = nanoTime() }
        if (recordMove) { moves += "r:$cell"; moveCount++ }
        if (mines[cell]) {
            states[cell] = CellState.REVEALED
            explodedCell = cell
            finish(false)
            return true
        }
        floodReveal(cell)
        checkWin()
        return true
    }

    private fun floodReveal(start: Int) {
        val queue = ArrayDeque<Int>()
        queue.add(start)
        while (queue.isNotEmpty()) {
            val cell = queue.removeFirst()
            // A cell can be queued more than once; this check skips the repeats and never reveals
            // a mine.
            if (states[cell] != CellState.HIDDEN || mines[cell]) continue
            // Only zero cells expand, so the numbered cells form the revealed border.
            states[cell] = CellState.REVEALED; safeRevealed++
            if (adjacent[cell] == 0) neighboursOf(cell).forEach { neighbour ->
                if (states[neighbour] == CellState.HIDDEN && !mines[neighbour]) queue.add(neighbour)
            }
        }
    }

    /**
     * The game is won once every non-mine cell is revealed, for example 71 cells on a 9×9 board
     * with 10 mines.
     */
    private fun checkWin() { if (!finished && safeRevealed == totalCells - mineCount) finish(true) }

    /**
     * elapsedMs is read before finished is set, so it still takes the live or paused path.
     */
    private fun finish(victory: Boolean) { frozenDurationMs = elapsedMs(); finished = true; won = victory; paused = false }

    // Mines are placed outside the first revealed cell and its neighbours, shuffled deterministically from the seed.
    private fun generate(safeCell: Int) {
        val safeRow = row(safeCell); val safeColumn = column(safeCell)
        // Excludes the 3×3 block around the first cell; the block has fewer cells at edges and
        // corners.
        val candidates = (0 until totalCells).filterNot { abs(row(it) - safeRow) <= 1 && abs(column(it) - safeColumn) <= 1 }.toMutableList()
        val random = XorShift32(seedValue)
        // Fisher–Yates shuffle driven by XorShift32; the first mineCount candidates become mines.
        for (i in candidates.lastIndex downTo 1) { val j = random.nextInt(i + 1); val tmp = candidates[i]; candidates[i] = candidates[j]; candidates[j] = tmp }
        candidates.take(mineCount).forEach { mines[it] = true }
        // Mine cells keep adjacent at 0; only safe cells get a count.
        for (cell in 0 until totalCells) if (!mines[cell]) adjacent[cell] = neighboursOf(cell).count { mines[it] }
        generated = true
    }

    /**
     * Returns up to eight in-board neighbours in row-major order, for example three for a corner
     * cell.
     */
    private fun neighboursOf(cell: Int): List<Int> {
        val row = row(cell); val column = column(cell)
        val values = ArrayList<Int>(8)
        for (r in row - 1..row + 1) for (c in column - 1..column + 1) if ((r != row || c != column) && isInside(r, c)) values += index(r, c)
        return values
    }

    /**
     * A 32-bit xorshift with shifts 13, 17 and 5, held in a Long, with left shifts masked back to
     * 32 bits. nextInt returns state modulo bound, in 0 until bound.
     */
    private class XorShift32(seed: Long) {
        private var state = (if (seed == 0L) DEFAULT_NON_ZERO_SEED else seed) and UINT_MASK
        fun nextInt(bound: Int): Int {
            require(bound > 0)
            var x = state
            x = x xor ((x shl 13) and UINT_MASK)
            x = x xor (x ushr 17)
            x = x xor ((x shl 5) and UINT_MASK)
            state = x and UINT_MASK
            return (state % bound).toInt()
        }
    }
}
