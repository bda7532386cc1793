/*
 * Checks the game's pure rules without an engine or a server: scoring, mines per series level,
 * finished-dialog wording, monthly rank projection and prizes, merging a local score into cached
 * rankings, shop and VIP challenge labels, and activating an owned skin on a cached shop snapshot.
 * Each test calls the top-level functions directly and compares the strings, numbers or copied
 * snapshots they return.
 */
package pl.draririo.saper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun scoringWeighsDifficultyAndGivesNoEfficiencyWithoutReveals() {
        // MEDIUM, 30 safe cells, 4 flags, 44 moves, won: 600 + 200 + 1000 + 1000.
        assertEquals(2800, MinesweeperScoring.calculate(Difficulty.MEDIUM, 30, 4, 44, true))
        // With no reveals, flags or moves the score is 0 even on EXPERT, so no efficiency points
        // appear.
        assertEquals(0, MinesweeperScoring.calculate(Difficulty.EXPERT, 0, 0, 0, false))
        // Flags are capped at the mine count and moves past the cell count earn nothing.
        assertEquals(10 + 25 * 2, MinesweeperScoring.calculate(Difficulty.EASY, 1, 9, 500, false, mineCount = 2))
    }

    @Test
    fun seriesAddsMinesEachLevelUpToTheEngineLimit() {
        assertEquals(16, SaperSeriesRules.mineCount(Difficulty.EASY, 1))
        // Levels 0 and 1 both give the base count of 16.
        assertEquals(16, SaperSeriesRules.mineCount(Difficulty.EASY, 0))
        assertEquals(18, SaperSeriesRules.mineCount(Difficulty.EASY, 2))
        assertTrue(SaperSeriesRules.mineCount(Difficulty.MEDIUM, 3) > SaperSeriesRules.mineCount(Difficulty.MEDIUM, 2))
        // At level 50 EXPERT is capped at 120 mines.
        assertEquals(120, SaperSeriesRules.mineCount(Difficulty.EXPERT, 50))
        // No assertion: constructing the engine with the capped count must simply not throw.
        GameEngine(Difficulty.EXPERT, 1L, SaperSeriesRules.mineCount(Difficulty.EXPERT, 50))
    }

    @Test
    fun finishedDialogTitlesFollowTheBestScore() {
        // A score above the best gives NOWY REKORD, an equal score gives REKORD WYRÓWNANY, and a
        // lower one gives REKORD BEZ ZMIAN.
        assertEquals("NOWY REKORD", finishedGameDialogContent(120, 0, Difficulty.EASY, false).statusTitle)
        assertEquals("REKORD WYRÓWNANY", finishedGameDialogContent(120, 120, Difficulty.EASY, false).statusTitle)
        val unchanged = finishedGameDialogContent(100, 120, Difficulty.EASY, true)
        assertEquals("REKORD BEZ ZMIAN", unchanged.statusTitle)
        // The fourth argument set to true puts the saved-on-phone sentence ahead of the record
        // line.
        assertTrue(unchanged.statusMessage.startsWith("Wynik zapisano w telefonie. Twój rekord: 120 pkt."))
        val lost = finishedGameDialogContent(100, 120, Difficulty.EASY, false, won = false, boardLevel = 3)
        assertEquals("KONIEC SERII" to "Mina zakończyła serię na planszy 3. Twój rekord: 120 pkt.", lost.statusTitle to lost.statusMessage)
        // A lost board whose score still beats the best is titled as a new series record instead
        // of KONIEC SERII.
        assertEquals("NOWY REKORD SERII", finishedGameDialogContent(130, 120, Difficulty.EASY, false, won = false).statusTitle)
        // Negative scores are shown as 0.
        assertEquals("0 pkt", formatScore(-5))
    }

    @Test
    fun vipDaysOutrankTheGemBonusLine() {
        // When both VIP days and gems are given, only the VIP line is shown.
        assertEquals("WYZWANIE VIP UKOŃCZONE! Dodano 5 dni VIP.",
            finishedGameDialogContent(1, 0, Difficulty.EASY, false, vipDaysAwarded = 5, rewardAmount = 100).bonusMessage)
        assertEquals("TOP 3 MIESIĄCA! Otrzymujesz 70 GEMÓW.", finishedGameDialogContent(1, 0, Difficulty.EASY, false, rewardAmount = 70).bonusMessage)
        assertNull(finishedGameDialogContent(1, 0, Difficulty.EASY, false).bonusMessage)
    }

    private fun entry(rank: Int, nickname: String, score: Int) = LeaderboardEntry(rank, nickname, score)

    @Test
    fun liveRankKeepsAStoredBestAndCountsTiesAhead() {
        val board = RankingBoard(listOf(entry(1, "Ala", 300), entry(2, "Ola", 200), entry(3, "Me", 150)), entry(3, "me", 150))
        // The nickname matches regardless of letter case; a local 100 below the stored 150 keeps
        // rank 3.
        assertEquals(LiveRankProjection(3, false), projectMonthlyRank(board, "ME", 100))
        // 250 beats Ola's 200 and moves up to rank 2.
        assertEquals(LiveRankProjection(2, false), projectMonthlyRank(board, "Me", 250))
        // 200 only ties Ola's 200, and ties count as ahead, so rank 3 is kept.
        assertEquals(LiveRankProjection(3, false), projectMonthlyRank(board, "Me", 200))
        val full = RankingBoard((1..50).map { entry(it, "P$it", 1000) }, null)
        // Below a full 50-row board the projection gives rank 51, and only here is its second
        // field true.
        assertEquals(LiveRankProjection(51, true), projectMonthlyRank(full, "Me", 10))
        // Prizes exist for ranks 1 to 3 only; rank 0 and rank 4 give nothing.
        assertEquals(listOf(0, 100, 70, 30, 0), listOf(0, 1, 2, 3, 4).map { monthlyPrizeForRank(it) })
    }

    @Test
    fun localScoreJoinsTheBoardsWithoutLoweringABest() {
        val profile = profile().copy(nickname = "Me", vipActive = true)
        // The third list holds "me" with 150, used below as the all-time best.
        val board = RankingBoard(listOf(entry(1, "Ala", 300), entry(2, "Ola", 200)), null, listOf(entry(7, "me", 150)))
        val updated = rankingWithLocalScore(RankingSnapshot("2026-12", board, board, null), profile, 250)
        // The local 250 is placed between Ala's 300 and Ola's 200, so ranks are derived from the
        // scores.
        assertEquals(listOf("Ala", "Me", "Ola"), updated.monthly.entries.map { it.nickname })
        // The player row takes the profile's nickname and VIP flag.
        assertEquals(LeaderboardEntry(2, "Me", 250, vip = true), updated.monthly.player)
        // A local 120 below the 150 already held for "me" leaves the all-time score at 150.
        assertEquals(150, rankingWithLocalScore(RankingSnapshot("", board, board, null), profile, 120).allTime.player!!.score)
        val nameless = rankingWithLocalScore(RankingSnapshot("", board, board, null), profile.copy(nickname = null), 900)
        // Without a nickname the monthly board is returned as the same instance, unchanged.
        assertSame(board, nameless.monthly)
    }

    private fun product(code: String, price: Int, kind: String = "board_theme", owned: Boolean = false, active: Boolean = false) =
        ShopProduct(code, code, "", price, kind, "#000000", owned, active)

    @Test
    fun shopLabelsFollowKindOwnershipAndPrice() {
        val vip = product("vip", 150, "vip", owned = true)
        // Owned VIP shows the days left and offers a 30-day extension at the full price.
        assertEquals("POZOSTAŁO 12 DNI" to "PRZEDŁUŻ O 30 DNI • 150 GEM", shopPriceLabel(vip, 12) to shopActionLabel(vip))
        assertEquals("POZOSTAŁ 1 DZIEŃ", vipRemainingLabel(1))
        assertEquals("150 GEM" to "KUP VIP NA 30 DNI • 150 GEM", shopPriceLabel(vip.copy(owned = false), 0) to shopActionLabel(vip.copy(owned = false)))
        val theme = product("solar_gold", 60)
        assertEquals("60 GEM" to "KUP • 60 GEM", shopPriceLabel(theme, 0) to shopActionLabel(theme))
        assertEquals("KUPIONY" to "UŻYJ", shopPriceLabel(theme.copy(owned = true), 0) to shopActionLabel(theme.copy(owned = true)))
        assertEquals("GRATIS" to "AKTYWNE", shopPriceLabel(product("classic", 0, owned = true, active = true), 0) to
            shopActionLabel(product("classic", 0, owned = true, active = true)))
        // VIP needs a purchase even when owned, because its action extends it.
        assertTrue(shopActionRequiresPurchase(vip))
        assertTrue(shopActionRequiresPurchase(theme))
        assertFalse(shopActionRequiresPurchase(theme.copy(owned = true)))
        // An unowned free product needs no purchase.
        assertFalse(shopActionRequiresPurchase(product("classic", 0)))
    }

    @Test
    fun vipChallengeLabelsCapProgressAndShowAClaimedReward() {
        val progress = VipChallengeProgress("2026-12", 12, 10, 40, 500, 0, 1, 2, 3, 5, false, false)
        // 12 wins against a target of 10 are shown capped at 10/10.
        assertEquals("WYGRANE 10/10 • POLA 40/500", vipChallengeMainLabel(progress))
        assertEquals("ŚREDNI+ 0/1 • DNI GRY 2/3", vipChallengeDetailLabel(progress))
        // Once claimed, the main label shows the reward in place of the progress.
        assertEquals("ODEBRANE • 5 DNI VIP", vipChallengeMainLabel(progress.copy(claimed = true)))
    }

    @Test
    fun onlyAnOwnedThemeCanBeActivatedLocally() {
        val shop = ShopSnapshot(listOf(product("classic", 0, owned = true, active = true), product("solar_gold", 60, owned = true),
            product("neon_aqua", 90), product("vip", 150, "vip", owned = true, active = true)), "classic", true, null, 3, profile())
        val active = activateOwnedBlockSkin(shop, "solar_gold")!!
        // Only theme flags change: classic turns off, solar_gold on, and the VIP product stays
        // active.
        assertEquals(listOf(false, true, false, true), active.products.map { it.active })
        // Both the snapshot and its embedded profile record the new skin.
        assertEquals("solar_gold" to "solar_gold", active.activeBlockSkin to active.profile.activeBlockSkin)
        assertNull(activateOwnedBlockSkin(shop, "neon_aqua"))
        // A product that is not a board theme cannot be activated, even when owned.
        assertNull(activateOwnedBlockSkin(shop, "vip"))
        // Activating the skin that is already active returns the same snapshot instance.
        assertSame(shop, activateOwnedBlockSkin(shop, "classic"))
    }
}

/**
 * Shared fixture profile: nickname "Gracz", active skin "classic", and a zeroed VIP challenge;
 * tests adjust it with copy.
 */
fun profile() = PlayerProfile("p1", "Gracz", false, "guest", null, null, 0, 0, true, "classic", false, null,
    VipChallengeProgress("", 0, 10, 0, 500, 0, 1, 0, 3, 5, false, false))
