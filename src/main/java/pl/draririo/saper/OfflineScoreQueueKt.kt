package pl.draririo.saper

/**
 * A score with the same game id is replaced and moved to the end.
 */
fun enqueuePendingScore(
    scores: List<PendingGameScore>,
    pending: PendingGameScore
): List<PendingGameScore> = scores.filterNot { it.gameId == pending.gameId } + pending

fun removePendingScore(scores: List<PendingGameScore>, gameId: String): List<PendingGameScore> {
    return scores.filterNot { it.gameId == gameId }
}
