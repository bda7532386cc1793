/*
 * Runs the real MainActivity under Robolectric, drives it through SaperPhone against a
 * SaperServer, and checks the screen text, the engine behind it, the shared preferences, the
 * offline stores and JobScheduler. Each test starts from an activity that has already bootstrapped
 * against the running server. Offline behaviour is tested by stopping the server mid-test, and
 * restarting it is followed by phone.runJobs to deliver whatever was queued. Server-side state is
 * checked through LeaderboardClient with the token the app stored.
 */
package pl.draririo.saper

import android.app.job.JobScheduler
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.widget.ImageView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own running server, which
     * stop() shuts down afterwards.
     */
    private val server = SaperServer().start()
    private lateinit var phone: SaperPhone

    @Before
    fun start() {
        // Set before startApp so that the activity built next sees this server's address.
        System.setProperty("saper.apiUrl", server.url)
        phone = startApp()
    }

    @After
    fun stop() = server.stop()

    /**
     * setup() takes the activity through create, start and resume; settle then waits for the
     * bootstrap work to reach the screen.
     */
    private fun startApp() = SaperPhone(Robolectric.buildActivity(MainActivity::class.java).setup(), server).apply { settle() }

    /**
     * Reads the private engine field anew on every call, so it returns whatever engine the
     * activity holds at that moment.
     */
    private fun engine() = MainActivity::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(phone.activity) as GameEngine

    /**
     * screen() lists the activity window first, so its opening two lines carry the status.
     */
    private fun status() = phone.screen().lineSequence().take(2).joinToString(" ")

    /**
     * The topmost dialog's text; with no dialog open the separator is missing and
     * substringAfterLast returns the whole screen.
     */
    private fun dialogText() = phone.screen().substringAfterLast("--- okno ---")

    /** Opens the board, then taps every safe cell (won) or the first mine (lost). */
    private fun playBoard(win: Boolean = true) {
        phone.command("cell 8 4")
        val engine = engine()
        // When winning, this picks every hidden safe cell; when losing, it picks the hidden mines
        // and only the first one is clicked. Clicks go to the cell views with no settle between
        // them.
        val targets = (0 until 144).filter { engine.stateAt(it) == CellState.HIDDEN && engine.isMineAt(it) != win }
        (if (win) targets else targets.take(1)).forEach { phone.cells()[it].performClick() }
        phone.settle()
    }

    /**
     * The !! fails the test if bootstrap stored no token.
     */
    private fun token() = RuntimeEnvironment.getApplication().getSharedPreferences("player_profile", 0).getString("profile_token", null)!!

    @Test
    fun firstStartBootstrapsAndAnOfflineStartUsesTheCachedProfile() {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("player_profile", 0)
        assertNotNull(preferences.getString("player_id", null))
        val cached = OfflinePlayerStateStore(RuntimeEnvironment.getApplication()).loadProfile()!!
        assertEquals(cached.playerId, LeaderboardClient.fetchProfile(token()).playerId)
        // With the server down, the new activity has only the cached profile to work from, yet the
        // profile dialog still opens with its save button.
        server.stop()
        phone = startApp()
        phone.tap("PROFIL")
        assertTrue(dialogText(), dialogText().contains("ZAPISZ NICK"))
    }

    @Test
    fun boardRevealsFlagsChordsAndShowsTheExplodedMine() {
        phone.command("cell 8 4")
        assertTrue(phone.board().contains('.'))
        val engine = engine()
        val number = (0 until 144).first { index ->
            engine.stateAt(index) == CellState.REVEALED && engine.adjacentAt(index) > 0 &&
                neighbours(index).any { engine.stateAt(it) == CellState.HIDDEN && !engine.isMineAt(it) }
        }
        // Flags exactly the mines around the numbered cell, so its count is met for the chord
        // below.
        neighbours(number).filter { engine.isMineAt(it) }.forEach { phone.command("flag ${it / 9} ${it % 9}") }
        // Each flag lowers the MINY counter by one; for a cell showing 2 the status reads MINY 14.
        assertTrue(status(), status().contains("MINY ${16 - engine.adjacentAt(number)}"))
        assertTrue(phone.board().contains('F'))
        val hiddenBefore = phone.board().count { it == '#' }
        // A cell command on a revealed number chords it, which lowers the count of hidden '#'
        // cells.
        phone.command("cell ${number / 9} ${number % 9}")
        assertTrue(phone.board().count { it == '#' } < hiddenBefore)
        val mine = (0 until 144).first { engine.isMineAt(it) && engine.stateAt(it) == CellState.HIDDEN }
        phone.command("cell ${mine / 9} ${mine % 9}")
        // Removing the row breaks makes the string index equal the cell index; the hit mine shows
        // 'X' and the others show '*'.
        assertEquals('X', phone.board().replace("\n", "")[mine])
        assertTrue(phone.board().contains('*'))
    }

    private fun neighbours(index: Int) = (-1..1).flatMap { dr -> (-1..1).map { dc -> dr to dc } }
        .filter { it != 0 to 0 }.map { (dr, dc) -> index / 9 + dr to index % 9 + dc }
        .filter { (r, c) -> r in 0 until 16 && c in 0 until 9 }.map { (r, c) -> r * 9 + c }

    @Test
    fun leavingTheAppPausesTheClockAndMoves() {
        phone.command("cell 8 4")
        // leave only pauses the activity through the controller, which must freeze the engine's
        // real-time clock.
        phone.command("leave")
        val hidden = (0 until 144).first { engine().stateAt(it) == CellState.HIDDEN }
        phone.cells()[hidden].performClick()
        assertEquals(CellState.HIDDEN, engine().stateAt(hidden))
        assertTrue(status().contains("PAUZA"))
        val frozen = engine().elapsedMs()
        // A real 30 ms sleep, because this engine runs on the app's own clock.
        Thread.sleep(30)
        assertEquals(frozen, engine().elapsedMs())
        phone.command("back")
        phone.cells()[hidden].performClick()
        assertTrue(engine().stateAt(hidden) != CellState.HIDDEN)
    }

    @Test
    fun difficultyButtonStartsANewRun() {
        phone.command("tap EKSPERT")
        // A difficulty button starts a new run at board 1 with EXPERT's 64 mines.
        assertTrue(status(), status().startsWith("EKSPERT • PLANSZA 1") && status().contains("MINY 64"))
    }

    @Test
    fun wonBoardGoesOnWithMoreMinesAndTheRunScoreAndALostBoardEndsTheRun() {
        playBoard(win = true)
        val runScore = engine().result()!!.score
        assertTrue(dialogText(), dialogText().contains("NOWY REKORD"))
        phone.tap("NASTĘPNA PLANSZA")
        // The second board carries the first board's score and gets 18 mines, matching
        // SaperSeriesRules.mineCount(EASY, 2).
        assertTrue(status(), status().contains("PLANSZA 2 • ${formatScore(runScore)}") && status().contains("MINY 18"))
        playBoard(win = false)
        assertTrue(dialogText(), dialogText().contains("Mina zakończyła serię na planszy 2"))
        phone.tap("NOWA SERIA")
        // NOWA SERIA resets the board level, the score and the mine count.
        assertTrue(status(), status().contains("PLANSZA 1 • 0 pkt") && status().contains("MINY 16"))
    }

    @Test
    fun finishedBoardReachesTheServerAndIsCached() {
        playBoard(win = true)
        val score = engine().result()!!.score
        // Winning the first board on an empty server ranks first in the month, and
        // monthlyPrizeForRank(1) is 100 gems.
        assertTrue(dialogText(), dialogText().contains("NOWY REKORD") && dialogText().contains("TOP 3 MIESIĄCA! Otrzymujesz 100 GEMÓW."))
        assertEquals(score, LeaderboardClient.fetchProfile(token()).bestScores["easy"])
        val store = OfflinePlayerStateStore(RuntimeEnvironment.getApplication())
        // The finished board is also written into the cached ranking and profile.
        assertEquals(score, store.loadRanking()!!.monthly.player!!.score)
        assertEquals(100, store.loadProfile()!!.gemsBalance)
    }

    @Test
    fun offlineBoardIsQueuedAndTheSyncJobDeliversIt() {
        val app = RuntimeEnvironment.getApplication()
        phone.tap("PROFIL")
        // The nickname is saved while still online; RulesTest shows that rankingWithLocalScore
        // adds a local score only for a profile with a nickname.
        phone.command("type Nick Ania")
        phone.tap("ZAPISZ NICK")
        server.stop()
        playBoard(win = true)
        val score = engine().result()!!.score
        assertTrue(dialogText(), dialogText().contains("Wynik zapisano w telefonie."))
        // The offline result waits in the queue, with one job scheduled to deliver it.
        assertEquals(1, OfflineScoreQueue(app).count())
        assertEquals(1, app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.size)
        assertEquals(score, OfflinePlayerStateStore(app).loadRanking()!!.monthly.player!!.score)
        server.start()
        // runJobs cancels a job that finished without asking for a reschedule, which empties the
        // pending list checked below.
        assertEquals(1, phone.runJobs())
        assertEquals(0, OfflineScoreQueue(app).count())
        assertEquals(score, LeaderboardClient.fetchProfile(token()).bestScores["easy"])
        assertTrue(app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.isEmpty())
    }

    @Test
    fun rankingMarksThePlayersRowAndMonthlyPrize() {
        playBoard(win = true)
        phone.tap("NASTĘPNA PLANSZA")
        phone.tap("RANKING")
        // The player's row is marked with "» ", and rank 1 carries the 100 GEM prize.
        assertTrue(dialogText(), dialogText().contains("» 1. Gracz") && dialogText().contains("100 GEM"))
    }

    @Test
    fun statusShowsTheLiveMonthlyRankAndItsPrize() {
        val rival = LeaderboardClient.bootstrap("rival-device", null, "Rywal")
        val game = LeaderboardClient.startGame(rival.token)
        // A rival finishes one game through the server before the app is started again, so that
        // the new activity loads a ranking holding the rival's score.
        LeaderboardClient.finishGame(rival.token, game, FinishedGameResult(game, "run", 1, true, Difficulty.EASY, 16, 0,
            "00000001", 40, 1000, 5, 128, 16, 999_999, 4, "r:40"))
        phone = startApp()
        // The player is projected second, and monthlyPrizeForRank(2) is 70.
        assertTrue(status(), status().contains("MIEJSCE 2 (70 GEM)"))
    }

    @Test
    fun shopBuysAndActivatesThemesAndAnOfflineActivationIsSynced() {
        playBoard(win = true)
        phone.tap("NASTĘPNA PLANSZA")
        phone.tap("SKLEP")
        assertTrue(dialogText(), dialogText().contains("GEMY: 100") && dialogText().contains("VIP NIEAKTYWNY"))
        // 100 gems from the top-3 prize minus the 60 GEM price leaves 40.
        phone.tap("KUP • 60 GEM")
        assertTrue(dialogText(), dialogText().contains("Słoneczne złoto • KUPIONY") && dialogText().contains("GEMY: 40"))
        phone.tap("UŻYJ")
        val hidden = phone.cells().first { it.contentDescription == "#" }
        // A hidden cell now draws the theme as a bitmap, sampled at one pixel.
        assertEquals(0xFFD4A017.toInt(), (hidden.background as BitmapDrawable).bitmap.getPixel(16, 16))
        server.stop()
        // With solar_gold active, its button reads AKTYWNE, so the UŻYJ found here belongs to the
        // owned classic theme; the switch applies on screen at once and waits in the pending
        // store.
        phone.tap("UŻYJ")
        assertTrue(OfflineShopActivationStore(RuntimeEnvironment.getApplication()).hasPending())
        assertTrue(hidden.background !is BitmapDrawable)
        server.start()
        phone.runJobs()
        assertFalse(OfflineShopActivationStore(RuntimeEnvironment.getApplication()).hasPending())
        // After the sync job runs, the server holds classic as the active skin.
        assertEquals("classic", LeaderboardClient.fetchProfile(token()).activeBlockSkin)
    }

    @Test
    fun friendRequestFoundBySearchEndsAccepted() {
        val friend = LeaderboardClient.bootstrap("friend-device", null, "Ola")
        phone.tap("ZNAJOMI")
        // SaperPhone.type splits this into the hint "Nick gracza" and the text "ol", so a partial
        // nickname is searched.
        phone.command("type Nick gracza ol")
        phone.tap("SZUKAJ")
        phone.tap("Ola • DODAJ")
        assertTrue(dialogText(), dialogText().contains("WYSŁANE | Ola • ANULUJ"))
        val me = LeaderboardClient.fetchProfile(token()).playerId
        // The friend accepts through the server; reopening the dialog is what reloads the list.
        LeaderboardClient.acceptFriend(friend.token, me)
        phone.tap("ZAMKNIJ")
        phone.tap("ZNAJOMI")
        assertTrue(dialogText(), dialogText().contains("ZNAJOMI 1/100") && dialogText().contains("Ola • USUŃ"))
    }

    @Test
    fun profileSavesNicknameVisibilityLkhAndAnUprightAvatar() {
        phone.tap("PROFIL")
        phone.command("type Nick Mateusz")
        phone.tap("ZAPISZ NICK")
        phone.tap("WIDOCZNY W WYSZUKIWANIU: TAK")
        phone.command("type Login LKH jan")
        phone.command("type Hasło LKH tajne")
        // Login and logout only change the dialog, so the assertions check the saved nickname and
        // the visibility toggle.
        phone.tap("ZALOGUJ LKH")
        assertTrue(dialogText(), dialogText().contains("[Nick: Mateusz]") && dialogText().contains("WIDOCZNY W WYSZUKIWANIU: NIE"))
        assertEquals("Mateusz", RuntimeEnvironment.getApplication().getSharedPreferences("player_profile", 0).getString("nickname", null))
        phone.tap("WYLOGUJ LKH")
        assertTrue(dialogText().contains("ZALOGUJ LKH"))
        // A 40 x 20 picture whose EXIF says "rotate 90" comes back upright, 20 x 40.
        val picture = File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg")
        picture.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // EXIF ORIENTATION_ROTATE_90 on a 40 x 20 JPEG must make the app turn it to 20 x 40.
        ExifInterface(picture).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        phone.tap("ZMIEŃ AVATAR")
        // pick answers the app's pending request for a picture with a content Uri served from this
        // file.
        phone.pick(picture)
        assertNotNull(LeaderboardClient.fetchProfile(token()).avatarUrl)
        val avatar = phone.views().filterIsInstance<ImageView>().first { it.drawable is BitmapDrawable }
        val bitmap = (avatar.drawable as BitmapDrawable).bitmap
        assertEquals(20 to 40, bitmap.width to bitmap.height)
    }

    @Test
    fun refusalsAndLostConnectionsShowTheirMessage() {
        phone.tap("PROFIL")
        // type strips "Nick " and leaves a single space as the nickname, which the server refuses
        // as empty.
        phone.command("type Nick  ")
        phone.tap("ZAPISZ NICK")
        assertTrue(dialogText(), dialogText().contains("BŁĄD") && dialogText().contains("Nick nie może być pusty"))
        phone.tap("OK")
        server.stop()
        phone.tap("SKLEP")
        assertTrue(dialogText(), dialogText().contains("Brak połączenia z serwerem."))
        // The shop was never opened online in this test, so there is nothing cached to fall back
        // on.
        assertNull(OfflinePlayerStateStore(RuntimeEnvironment.getApplication()).loadShop())
    }
}
