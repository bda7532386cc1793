/*
 * Carries the end-of-game dialog values; the bonus, record and won fields have defaults.
 */
package pl.draririo.saper

data class FinishedGameDialogContent(
    val score: Int,
    val difficulty: Difficulty,
    val statusTitle: String,
    val statusMessage: String,
    val bonusMessage: String? = null,
    val isNewRecord: Boolean = false,
    val won: Boolean = true,
)
