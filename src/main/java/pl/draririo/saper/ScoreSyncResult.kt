package pl.draririo.saper

/**
 * The scores sent in one sync pass, each with the server's answer, and how many stay queued.
 */
data class ScoreSyncResult(
    val synced: List<Pair<PendingGameScore, FinishedGameResponse>>,
    val remaining: Int
)
