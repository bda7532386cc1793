/*
 * Builds end-of-game dialog content from the score, previous best, queued-save flag and awards. A
 * lost run, a new record and an unchanged record each take a separate return with its own title
 * and message, and formatScore clamps negative scores to zero.
 */
package pl.draririo.saper

fun finishedGameDialogContent(
    score: Int,
    previousBest: Int,
    difficulty: Difficulty,
    queued: Boolean,
    won: Boolean = true,
    boardLevel: Int = 1,
    vipDaysAwarded: Int = 0,
    rewardAmount: Int = 0,
): FinishedGameDialogContent {
    val queuedPreamble = if (queued) "Wynik zapisano w telefonie. " else ""
    // VIP days take priority over gems when both are positive, so at most one bonus line appears.
    val vipBonus = when {
        vipDaysAwarded > 0 -> "WYZWANIE VIP UKOŃCZONE! Dodano $vipDaysAwarded dni VIP."
        rewardAmount > 0 -> "TOP 3 MIESIĄCA! Otrzymujesz $rewardAmount GEMÓW."
        else -> null
    }
    // A previous best of zero or less makes any score a new record, while a score of 120 against a
    // best of 150 is not one.
    val newRecord = previousBest <= 0 || score > previousBest
    var title = "REKORD WYRÓWNANY"
    if (!won) {
        val message = if (queued) queuedPreamble + "Ranking zaktualizujemy automatycznie po odzyskaniu internetu."
        else if (newRecord) "Ranking został zaktualizowany nowym wynikiem serii."
        else "Twój rekord: ${formatScore(previousBest)}."
        if (newRecord) title = "NOWY REKORD SERII"
        else if (score != previousBest) title = "KONIEC SERII"
        return FinishedGameDialogContent(score, difficulty, title, "Mina zakończyła serię na planszy $boardLevel. $message", vipBonus, newRecord, false)
    }
    if (newRecord) {
        val message = if (queued) queuedPreamble + "Ranking zaktualizujemy automatycznie po odzyskaniu internetu."
        else "Gratulacje! Ranking został zaktualizowany."
        return FinishedGameDialogContent(score, difficulty, "NOWY REKORD", message, vipBonus, true)
    }
    // An equal score keeps the default equalled-record title.
    if (score != previousBest) title = "REKORD BEZ ZMIAN"
    return FinishedGameDialogContent(score, difficulty, title, queuedPreamble + "Twój rekord: ${formatScore(previousBest)}. Ten wynik nie zmienia rankingu.", vipBonus)
}

fun formatScore(score: Int): String = "${score.coerceAtLeast(0)} pkt"
