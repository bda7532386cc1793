/*
 * Runs the offline sync as a scheduled job on its own thread: it refreshes the profile token,
 * attaches it to queued scores, submits scores and any pending shop activation, and saves the
 * results locally. Bootstrap comes first so a fresh token reaches unassigned scores before they
 * are sent, and the same token is then used for the shop.
 */
package pl.draririo.saper

import android.app.job.JobParameters
import android.app.job.JobService

class OfflineScoreSyncService : JobService() {
    /**
     * Set on the main thread by onStopJob and read on the worker thread, so it must be volatile.
     */
    @Volatile
    private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        stopped = false
        Thread({
            val profile = getSharedPreferences("player_profile", MODE_PRIVATE)
            var token = profile.getString("profile_token", null)
            val playerId = profile.getString("player_id", null)
            if (!playerId.isNullOrBlank()) {
                // Any bootstrap failure is swallowed and the stored token, possibly null, is used
                // as it is.
                runCatching {
                    LeaderboardClient.bootstrap(
                        deviceId = playerId,
                        token = token,
                        nickname = profile.getString("nickname", null)
                    )
                }.getOrNull()?.let { authenticated ->
                    token = authenticated.token
                    profile.edit().putString("profile_token", authenticated.token).apply()
                    OfflinePlayerStateStore(this).saveProfile(authenticated.profile)
                }
            }
            val queue = OfflineScoreQueue(this)
            if (!token.isNullOrBlank()) {
                queue.attachTokenToUnassigned(token!!)
            }
            val scoreSync = queue.sync(token)
            val stateStore = OfflinePlayerStateStore(this)
            stateStore.saveSyncedScores(scoreSync)
            val shopSync = OfflineShopActivationStore(this).sync(token)
            shopSync.snapshot?.let { snapshot ->
                stateStore.saveShop(snapshot)
                stateStore.saveProfile(snapshot.profile)
            }
            // Once the system has stopped the job, jobFinished is skipped; otherwise a reschedule
            // is requested while scores remain or a shop activation is still pending.
            if (!stopped) {
                jobFinished(
                    params,
                    scoreSync.remaining > 0 || shopSync.pending
                )
            }
        }, "TitansSaperOfflineScoreSync").start()
        // Returning true tells the system the work goes on in the background until jobFinished is
        // called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        return true
    }
}
