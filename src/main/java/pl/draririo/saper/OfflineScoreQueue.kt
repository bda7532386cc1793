/*
 * Keeps finished game scores that could not be submitted, stored as one JSON array string in
 * private shared preferences, and replays them to the leaderboard later. Every read-modify-write
 * runs under a single lock held in the companion object, so all instances in the process share it
 * and do not overwrite each other's changes. The sync method reads a snapshot under the lock,
 * submits scores without holding it, and removes each finished score from a fresh read. The
 * top-level helpers change the list as pure functions keyed on gameId.
 */
package pl.draririo.saper

import android.content.Context
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

class OfflineScoreQueue(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun enqueue(pending: PendingGameScore) {
        synchronized(lock) {
            // The queue keeps at most one entry per gameId, and a re-queued game moves to the end:
            // [A, B] plus a new A becomes [B, A].
            write(enqueuePendingScore(read(), pending))
        }
    }

    fun count(): Int = synchronized(lock) { read().size }

    /**
     * Only scores whose token is null or blank get the given token; scores that already have one
     * keep it.
     */
    fun attachTokenToUnassigned(token: String) {
        synchronized(lock) {
            write(read().map { score ->
                if (score.profileToken.isNullOrBlank()) score.copy(profileToken = token) else score
            })
        }
    }

    fun sync(defaultToken: String?): ScoreSyncResult {
        // Network calls run outside the lock so other queue calls are not blocked meanwhile;
        // scores queued during the pass are not in this snapshot and stay stored.
        val snapshot = synchronized(lock) { read() }
        val synced = mutableListOf<Pair<PendingGameScore, FinishedGameResponse>>()
        for (score in snapshot) {
            // The score's own token wins, then defaultToken; with neither, the score is skipped
            // and stays queued.
            val token = score.profileToken?.takeIf { it.isNotBlank() }
                ?: defaultToken?.takeIf { it.isNotBlank() }
                ?: continue
            try {
                val response = LeaderboardClient.finishGame(
                    token = token,
                    gameId = score.gameId,
                    result = score.result,
                    allowOfflineSession = true
                )
                // Removal re-reads the stored list instead of using the snapshot, so entries added
                // during the pass are kept.
                synchronized(lock) { write(removePendingScore(read(), score.gameId)) }
                synced.add(score to response)
            } catch (error: LeaderboardException) {
                // A non-retryable rejection drops the score; other scores stay for a later pass.
                if (!error.retryable) {
                    synchronized(lock) { write(removePendingScore(read(), score.gameId)) }
                }
                // Any server error stops this sync pass.
                break
            } catch (_: IOException) {
                // A network failure ends the pass and leaves the current score queued for a later
                // try.
                break
            }
        }
        // The remaining count is read fresh, so it includes scores skipped for lack of a token and
        // any added during the pass.
        return ScoreSyncResult(synced, count())
    }

    private fun read(): List<PendingGameScore> {
        // A missing key or text that does not parse as a JSON array yields an empty queue.
        val raw = preferences.getString(PENDING_SCORES_KEY, null) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Items that are not objects or have no non-blank gameId are dropped on read and
                // vanish at the next write.
                val gameId = item.optString("gameId").takeIf { it.isNotBlank() } ?: continue
                val difficulty = Difficulty.fromWireName(item.optString("difficulty"))
                add(
                    PendingGameScore(
                        gameId = gameId,
                        result = FinishedGameResult(
                            gameId = gameId,
                            runId = item.optString("runId").takeIf { it.isNotBlank() } ?: gameId,
                            boardLevel = item.optInt("boardLevel", 1).coerceAtLeast(1),
                            won = item.optBoolean("won", true),
                            difficulty = difficulty,
                            mineCount = item.optInt("mineCount", 0).takeIf { it > 0 }
                                ?: difficulty.mines,
                            runScoreBefore = item.optInt("runScoreBefore", 0).coerceAtLeast(0),
                            seedHex = item.optString("seed"),
                            firstCell = item.optInt("firstCell", -1),
                            durationMs = item.optLong("durationMs"),
                            moveCount = item.optInt("moveCount"),
                            safeRevealed = item.optInt("safeRevealed"),
                            correctFlags = item.optInt("correctFlags"),
                            score = item.optInt("score"),
                            rulesVersion = item.optInt("rulesVersion", 1),
                            transcript = item.optString("transcript")
                        ),
                        profileToken = item.optString("profileToken").takeIf {
                            // write stores a missing token as JSON null, which optString can
                            // return as the text "null", so that text also counts as no token.
                            it.isNotBlank() && it != "null"
                        },
                        queuedAtMs = item.optLong("queuedAtMs")
                    )
                )
            }
        }
    }

    private fun write(scores: List<PendingGameScore>) {
        val array = JSONArray()
        scores.forEach { score ->
            array.put(
                JSONObject()
                    .put("gameId", score.gameId)
                    .put("runId", score.result.runId)
                    .put("boardLevel", score.result.boardLevel)
                    .put("won", score.result.won)
                    .put("difficulty", score.result.difficulty.wireName)
                    .put("mineCount", score.result.mineCount)
                    .put("runScoreBefore", score.result.runScoreBefore)
                    .put("seed", score.result.seedHex)
                    .put("firstCell", score.result.firstCell)
                    .put("durationMs", score.result.durationMs)
                    .put("moveCount", score.result.moveCount)
                    .put("safeRevealed", score.result.safeRevealed)
                    .put("correctFlags", score.result.correctFlags)
                    .put("score", score.result.score)
                    .put("rulesVersion", score.result.rulesVersion)
                    .put("transcript", score.result.transcript)
                    .put("profileToken", score.profileToken ?: JSONObject.NULL)
                    .put("queuedAtMs", score.queuedAtMs)
            )
        }
        // commit writes synchronously, so the change is on disk before the caller releases the
        // lock.
        preferences.edit().putString(PENDING_SCORES_KEY, array.toString()).commit()
    }

    companion object {
        private val lock = Any()
        const val PREFERENCES_NAME = "offline_score_queue"
        private const val PENDING_SCORES_KEY = "pending_scores"
    }
}

fun enqueuePendingScore(
    scores: List<PendingGameScore>,
    pending: PendingGameScore
): List<PendingGameScore> = scores.filterNot { it.gameId == pending.gameId } + pending

fun removePendingScore(scores: List<PendingGameScore>, gameId: String): List<PendingGameScore> {
    return scores.filterNot { it.gameId == gameId }
}
