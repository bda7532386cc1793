/*
 * Runs LeaderboardClient, the offline score queue, the shop activation store and the state codec
 * against a SaperServer started in-process, whose URL is passed through the "saper.apiUrl" system
 * property. JUnit makes a new instance for each test, so each one gets its own server, which stop
 * shuts down afterwards. Robolectric supplies the application whose shared preferences hold the
 * queues.
 */
package pl.draririo.saper

import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClientAndOfflineTest {
    /**
     * Started as a field, so the property is set before any client call in the test body.
     */
    private val server = SaperServer().start().also { System.setProperty("saper.apiUrl", it.url) }
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /**
     * A won MEDIUM board at level 2 with fixed move data; only the score, rules version and
     * carried run score vary.
     */
    private fun result(gameId: String, score: Int, rulesVersion: Int = 4, runScoreBefore: Int = 0) = FinishedGameResult(
        gameId, "run", 2, true, Difficulty.MEDIUM, 36, runScoreBefore, "0000002a", 76, 5000, 20, 100, 3, score, rulesVersion, "r:76")

    /**
     * Every queued score is 500 points, and the timestamp is fixed.
     */
    private fun pending(gameId: String, token: String?, rulesVersion: Int = 4) = PendingGameScore(gameId, result(gameId, 500, rulesVersion), token, 1L)

    @Test
    fun bootstrapKeepsOnePlayerPerDeviceAndFinishMapsTheReward() {
        val first = LeaderboardClient.bootstrap("device-1", null, "Ala")
        // Bootstrapping again with the token and no nickname keeps the same player and the stored
        // name; another device gets a different player.
        val again = LeaderboardClient.bootstrap("device-1", first.token, null)
        assertEquals(first.profile.playerId to "Ala", again.profile.playerId to again.profile.nickname)
        assertNotEquals(first.profile.playerId, LeaderboardClient.bootstrap("device-2", null, null).profile.playerId)
        val game = LeaderboardClient.startGame(first.token, difficulty = Difficulty.MEDIUM)
        val response = LeaderboardClient.finishGame(first.token, game, result(game, 700, runScoreBefore = 300))
        // The reported score is the run total, 700 + 300 = 1000, with a reward of 100 and no VIP
        // days.
        assertEquals(listOf(1000, 100, 0), listOf(response.score, response.rewardAmount, response.vipDaysAwarded))
        // Best scores are keyed by the difficulty's wire name.
        assertEquals(mapOf("medium" to 1000), response.profile.bestScores)
        assertEquals(LeaderboardEntry(1, "Ala", 1000, difficulty = "medium"), response.monthly.player)
    }

    @Test
    fun errorStatusesBecomeLeaderboardExceptionsAndALostServerAnIOException() {
        val expired = runCatching { LeaderboardClient.fetchShop("unknown") }.exceptionOrNull() as LeaderboardException
        // An unknown token gives a retryable 401, which MainActivity's isOffline treats as
        // offline.
        assertEquals(Triple("Sesja wygasła", true, 401), Triple(expired.message, expired.retryable, expired.statusCode))
        val token = LeaderboardClient.bootstrap("device-1", null, null).token
        val refused = runCatching { LeaderboardClient.activateShopProduct(token, "neon_aqua") }.exceptionOrNull() as LeaderboardException
        // A theme not bought is refused as non-retryable with 409.
        assertEquals(Triple("Ten motyw nie jest kupiony", false, 409), Triple(refused.message, refused.retryable, refused.statusCode))
        server.stop()
        try {
            LeaderboardClient.fetchProfile(token)
            fail()
        } catch (error: IOException) {
            // With the server stopped, the failure is a plain IOException rather than a server
            // refusal.
            assertFalse(error is LeaderboardException)
        }
    }

    @Test
    fun queueKeepsScoresInPreferencesAndReplacesTheSameGame() {
        OfflineScoreQueue(app).enqueue(pending("a", null))
        OfflineScoreQueue(app).enqueue(pending("b", "t"))
        // The same gameId replaces the queued entry, so the count stays at 2.
        OfflineScoreQueue(app).enqueue(pending("a", "t2"))
        assertEquals(2, OfflineScoreQueue(app).count())
        // Stored text that is not valid JSON reads as an empty queue.
        app.getSharedPreferences(OfflineScoreQueue.PREFERENCES_NAME, 0).edit().putString("pending_scores", "not json").commit()
        assertEquals(0, OfflineScoreQueue(app).count())
    }

    @Test
    fun syncSendsQueuedScoresAndKeepsThoseTheServerCannotTakeYet() {
        val token = LeaderboardClient.bootstrap("device-1", null, "Ala").token
        val queue = OfflineScoreQueue(app)
        queue.enqueue(pending("expired", "unknown"))
        queue.enqueue(pending("mine", null))
        // A retryable refusal (an unknown token) stops the pass and keeps the score.
        assertEquals(0 to 2, queue.sync(token).let { it.synced.size to it.remaining })
        // Re-enqueuing "expired" with a null token replaces it and moves it behind "mine", as the
        // order asserted below shows.
        OfflineScoreQueue(app).enqueue(pending("expired", null))
        // Only entries without a token receive it; sync(null) then sends both with that token.
        queue.attachTokenToUnassigned(token)
        val synced = queue.sync(null)
        assertEquals(listOf("mine", "expired") to 0, synced.synced.map { it.first.gameId } to synced.remaining)
        val store = OfflinePlayerStateStore(app)
        // Saving synced results updates the cached best score and the player's monthly entry to
        // 500.
        store.saveSyncedScores(synced)
        assertEquals(500, store.loadProfile()!!.bestScores["medium"])
        assertEquals(500, store.loadRanking()!!.monthly.player!!.score)
        // A score the server already took is refused for good and dropped, so the next one goes.
        queue.enqueue(pending("mine", token))
        queue.enqueue(pending("later", token))
        // The first pass drops "mine" and sends nothing, leaving "later"; the second pass sends
        // "later".
        assertEquals(0 to 1, queue.sync(null).let { it.synced.size to it.remaining })
        assertEquals(listOf("later") to 0, queue.sync(null).let { r -> r.synced.map { it.first.gameId } to r.remaining })
    }

    @Test
    fun shopActivationSyncDropsARefusedThemeAndKeepsOneWithoutAToken() {
        val token = LeaderboardClient.bootstrap("device-1", null, null).token
        val activations = OfflineShopActivationStore(app)
        activations.queue("neon_aqua")
        // Without a token nothing is sent and the activation stays pending.
        assertEquals(ShopActivationSyncResult(null, true), activations.sync(null))
        // The server refuses the theme not bought, so the activation is dropped rather than kept.
        assertEquals(ShopActivationSyncResult(null, false), activations.sync(token))
        activations.queue("classic")
        assertEquals("classic", activations.sync(token).snapshot!!.activeBlockSkin)
        assertFalse(activations.hasPending())
    }

    @Test
    fun codecRoundTripsEverySnapshotAndRejectsUnreadableInput() {
        val player = profile().copy(avatarUrl = "http://127.0.0.1/a.jpg", vipUntil = "2027-01-01", bestScores = mapOf("easy" to 5, "hard" to 9))
        val decoded = OfflinePlayerStateCodec.decodeProfile(OfflinePlayerStateCodec.encodeProfile(player))
        // After the round trip the profile keeps only the "easy" best score; "hard" is not kept.
        assertEquals(player.copy(bestScores = mapOf("easy" to 5)), decoded)
        val board = RankingBoard(listOf(LeaderboardEntry(1, "Ala", 10, vip = true)), LeaderboardEntry(1, "Ala", 10), listOf(LeaderboardEntry(1, "Ala", 10)))
        val ranking = RankingSnapshot("2026-12", board, board, null)
        assertEquals(ranking, OfflinePlayerStateCodec.decodeRanking(OfflinePlayerStateCodec.encodeRanking(ranking)))
        val shop = ShopSnapshot(listOf(ShopProduct("vip", "VIP", "30 dni", 150, "vip", "#FFD700", true, false)), "classic", true, "2027-01-01", 14, player.copy(bestScores = emptyMap()))
        assertEquals(shop, OfflinePlayerStateCodec.decodeShop(OfflinePlayerStateCodec.encodeShop(shop)))
        val friend = SocialPlayer("p2", "Ola", false, null, "incoming")
        val social = SocialSnapshot(board, board, 1, 100, listOf(friend.copy(relationship = "accepted")), listOf(friend), emptyList())
        assertEquals(social, OfflinePlayerStateCodec.decodeSocial(OfflinePlayerStateCodec.encodeSocial(social)))
        // Broken JSON, a shop with products but no other fields, and blank text all decode to
        // null.
        assertNull(OfflinePlayerStateCodec.decodeProfile("{"))
        assertNull(OfflinePlayerStateCodec.decodeShop("""{"products":[]}"""))
        assertNull(OfflinePlayerStateCodec.decodeRanking("  "))
        // A social snapshot with only its two boards decodes, with an empty friend list.
        assertTrue(OfflinePlayerStateCodec.decodeSocial("""{"friendsMonthly":{},"friendsAllTime":{}}""")!!.friends.isEmpty())
    }
}
