/*
 * Runs a minesweeper series in which each won board starts a new GameEngine with more mines and
 * carries the run's score forward, while a lost board starts a fresh run. Taps and long taps go to
 * the engine, and render redraws a grid of TextViews from the engine's state. Server work runs on
 * one background thread, and results come back to the main thread through mainHandler. The call
 * helper does this for the ranking, shop, friends and profile dialogs, falling back to
 * OfflinePlayerStateStore's cached copies when the server is unreachable. A finished board is sent
 * from finishBoard, or queued with a sync job scheduled when offline; token and serverGameId are
 * written on the background thread and read elsewhere.
 */
package pl.draririo.saper

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors

class MainActivity : Activity() {
    /**
     * A single thread runs tasks in the order they are submitted. So the bootstrap from onCreate
     * finishes before a board's startGame, and a board's startGame finishes before its finishBoard
     * task reads serverGameId.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var preferences: SharedPreferences
    private lateinit var store: OfflinePlayerStateStore
    private lateinit var deviceId: String
    /**
     * Null until a stored token or a bootstrap answer sets it; requireToken turns null into an
     * IOException.
     */
    @Volatile private var token: String? = null
    /**
     * The server's id for the current board, or null when registration failed or has not run;
     * finishBoard then sends the local gameId and allows an offline session.
     */
    @Volatile private var serverGameId: String? = null
    private var profile: PlayerProfile? = null
    private var ranking: RankingSnapshot? = null
    private var difficulty = Difficulty.EASY
    private lateinit var engine: GameEngine
    /**
     * runId is shared by every board of one series; gameId is new for each board.
     */
    private var runId = ""
    private var gameId = ""
    private var boardLevel = 1
    /**
     * Sum of the scores of the earlier boards of this run, added to the current board's score for
     * display and submission.
     */
    private var runScoreBefore = 0
    /**
     * Filled row by row in startBoard, so a cell's index is row * columns + column; render asks
     * the engine by this index.
     */
    private val cells = ArrayList<TextView>()
    private lateinit var status: TextView
    private lateinit var board: LinearLayout
    private var screen: AlertDialog? = null
    /**
     * Redraws the status line, including the elapsed seconds, once a second for as long as it
     * keeps reposting itself; onPause removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            renderStatus()
            mainHandler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = getSharedPreferences("player_profile", MODE_PRIVATE)
        store = OfflinePlayerStateStore(this)
        // The device id is made once and stored, so every later launch bootstraps as the same
        // player.
        deviceId = preferences.getString("player_id", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("player_id", it).apply()
        }
        token = preferences.getString("profile_token", null)
        // Cached profile and ranking are shown at once; the bootstrap below replaces the profile
        // when the server answers.
        profile = store.loadProfile()
        ranking = store.loadRanking()
        status = TextView(this).apply { textSize = 15f; setPadding(dp(8), dp(8), dp(8), dp(8)) }
        board = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        val root = column(
            status,
            row(*Difficulty.entries.map { choice -> button(choice.label) { startRun(choice) } }.toTypedArray()),
            board,
            row(button("RANKING") { openRanking() }, button("SKLEP") { openShop() }),
            row(button("ZNAJOMI") { openFriends() }, button("PROFIL") { openProfile() }),
        )
        setContentView(ScrollView(this).apply { addView(root) })
        // Runs before startRun's tasks on the same thread, so a fresh token is already set when
        // the first board is registered.
        executor.execute {
            // With no server the cached profile stays.
            runCatching { LeaderboardClient.bootstrap(deviceId, token, preferences.getString("nickname", null)) }.onSuccess { result ->
                token = result.token
                // The nickname is stored so that the next bootstrap sends the server's current
                // one.
                preferences.edit().putString("profile_token", result.token).putString("nickname", result.profile.nickname).apply()
                store.saveProfile(result.profile)
                mainHandler.post { profile = result.profile; render() }
            }
        }
        // Must come after status and board exist, because startBoard renders into them; it also
        // sets engine before onPause or onResume can use it.
        startRun(difficulty)
    }

    override fun onPause() {
        super.onPause()
        // Pausing the engine stops its clock from counting while the activity is hidden.
        engine.pause()
        mainHandler.removeCallbacks(ticker)
        renderStatus()
    }

    override fun onResume() {
        super.onResume()
        engine.resume()
        // Removing first keeps a second ticker loop from running alongside an earlier one.
        mainHandler.removeCallbacks(ticker)
        ticker.run()
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(ticker)
        // The executor stops taking new work but lets already submitted tasks finish.
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * A new run starts at board 1 with no carried score and a new runId.
     */
    private fun startRun(choice: Difficulty) {
        difficulty = choice
        runId = UUID.randomUUID().toString()
        boardLevel = 1
        runScoreBefore = 0
        executor.execute {
            // The month's board of this difficulty feeds the live rank; the cached one when offline.
            val snapshot = runCatching { fetchRanking(choice) }.getOrElse { store.loadRanking() }
            mainHandler.post { ranking = snapshot; renderStatus() }
        }
        startBoard()
    }

    /**
     * For example, board 1 uses the difficulty's own mine count, and each later level adds
     * SaperSeriesRules' step.
     */
    private fun startBoard() {
        engine = GameEngine(difficulty, mineCount = SaperSeriesRules.mineCount(difficulty, boardLevel))
        gameId = UUID.randomUUID().toString()
        // Fields are copied into locals so the background task sends this board's values even if
        // another board has started by the time it runs.
        val id = gameId
        val run = runId
        val level = boardLevel
        val choice = difficulty
        val seed = engine.seedHex
        val mines = engine.mineCount
        executor.execute {
            serverGameId = null
            // getOrNull leaves serverGameId null on any failure, including a missing token.
            serverGameId = runCatching { LeaderboardClient.startGame(requireToken(), id, run, level, mines, choice, seed) }.getOrNull()
        }
        board.removeAllViews()
        cells.clear()
        for (r in 0 until difficulty.rows) {
            val line = LinearLayout(this)
            for (c in 0 until difficulty.columns) {
                val cell = TextView(this).apply {
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    layoutParams = LinearLayout.LayoutParams(dp(32), dp(32)).apply { setMargins(1, 1, 1, 1) }
                    setOnClickListener { onCellTap(r, c) }
                    // toggleFlag reports whether the cell changed; returning true consumes the
                    // long click so no tap fires after it.
                    setOnLongClickListener { if (engine.toggleFlag(r, c)) render(); true }
                }
                cells += cell
                line.addView(cell)
            }
            board.addView(line)
        }
        render()
    }

    private fun onCellTap(row: Int, column: Int) {
        // Tapping an already revealed cell chords around it; any other tap reveals. A false result
        // means nothing changed, so there is no redraw or finish check.
        val moved = if (engine.stateAt(row, column) == CellState.REVEALED) engine.chord(row, column) else engine.reveal(row, column)
        if (!moved) return
        render()
        if (engine.finished) finishBoard()
    }

    /**
     * A skin code without a texture maps to 0, which makes hidden cells fall back to a plain grey
     * color.
     */
    private fun render() {
        val skin = when (profile?.activeBlockSkin) {
            "solar_gold" -> R.drawable.texture_solar_gold
            "neon_aqua" -> R.drawable.texture_neon_aqua
            else -> 0
        }
        cells.forEachIndexed { index, cell ->
            val state = engine.stateAt(index)
            // The first matching case wins. A flagged cell shows its flag even over a mine after
            // the game ends, and the exploded cell shows before other mines.
            val (image, mark) = when {
                state == CellState.FLAGGED -> R.drawable.cell_flag to "F"
                index == engine.explodedCell -> R.drawable.cell_explosion to "X"
                engine.finished && engine.isMineAt(index) -> R.drawable.cell_mine to "*"
                state == CellState.HIDDEN -> skin to "#"
                else -> 0 to (engine.adjacentAt(index).takeIf { it > 0 }?.toString() ?: ".")
            }
            if (image != 0) cell.setBackgroundResource(image)
            else cell.setBackgroundColor(if (state == CellState.HIDDEN) 0xFF8A949E.toInt() else 0xFF2A3440.toInt())
            // Only adjacent-mine digits appear as text; flags, mines, hidden and empty cells rely
            // on the background. contentDescription still carries every mark.
            cell.text = if (state == CellState.REVEALED && mark[0].isDigit()) mark else ""
            cell.contentDescription = mark
        }
        renderStatus()
    }

    private fun renderStatus() {
        val runScore = runScoreBefore + engine.visibleScore()
        // The monthly board is projected only when all its entries belong to the chosen
        // difficulty, so a board loaded for another difficulty is ignored. An empty board passes
        // this check.
        val monthly = ranking?.monthly?.takeIf { month -> month.entries.all { it.difficulty == difficulty.wireName } }
        val rank = monthly?.let { projectMonthlyRank(it, profile?.nickname.orEmpty(), runScore) }
        // For example, a projected rank of 3 with a prize gives " • MIEJSCE 3 (N GEM)". A "+" is
        // added when the rank lies beyond the listed entries.
        val place = rank?.let { projection ->
            val prize = monthlyPrizeForRank(projection.rank)
            " • MIEJSCE ${projection.rank}${if (projection.beyondVisibleRanking) "+" else ""}" + if (prize > 0) " ($prize GEM)" else ""
        }.orEmpty()
        status.text = "${difficulty.label} • PLANSZA $boardLevel • ${formatScore(runScore)}\n" +
            "MINY ${engine.remainingMines} • ${engine.elapsedMs() / 1000} s$place" + if (engine.paused) " • PAUZA" else ""
    }

    private fun finishBoard() {
        // Nothing is sent while the engine has no result.
        val r = engine.result() ?: return
        val result = FinishedGameResult(gameId, runId, boardLevel, r.won, difficulty, r.mineCount, runScoreBefore, r.seedHex,
            r.firstCell, r.durationMs, r.moveCount, r.safeRevealed, r.correctFlags, r.score, r.rulesVersion, r.transcript)
        // A difficulty with no stored best counts as 0.
        val previousBest = profile?.bestScores?.get(difficulty.wireName) ?: 0
        val runScore = runScoreBefore + r.score
        val level = boardLevel
        val played = difficulty
        val month = ranking?.month.orEmpty()
        executor.execute {
            val registered = serverGameId
            // The server's id replaces the local one when the board was registered; the same id is
            // used for the request and for any queued copy.
            val sent = result.copy(gameId = registered ?: result.gameId)
            try {
                // Runs after this board's startGame on the same thread, so serverGameId here
                // belongs to this board unless a newer board was started meanwhile.
                val response = LeaderboardClient.finishGame(requireToken(), sent.gameId, sent, allowOfflineSession = registered == null)
                // The month label comes from the ranking held before the game, because the
                // response carries only the boards.
                val snapshot = RankingSnapshot(month, response.allTime, response.monthly, response.profile)
                store.saveProfile(response.profile)
                store.saveRanking(snapshot)
                val content = finishedGameDialogContent(response.score, previousBest, played, false, r.won, level,
                    response.vipDaysAwarded, response.rewardAmount)
                mainHandler.post { profile = response.profile; ranking = snapshot; showBoardEnd(content, runScore) }
            } catch (error: IOException) {
                // A non-retryable refusal is shown as an error and is not queued, since sending it
                // again would be refused too.
                if (!isOffline(error)) {
                    mainHandler.post { showBoardEnd(null, runScore, error.message) }
                    return@execute
                }
                // The token may be null here when no profile was ever obtained; the score is
                // queued anyway.
                OfflineScoreQueue(this).enqueue(PendingGameScore(sent.gameId, sent, token, System.currentTimeMillis()))
                OfflineScoreSyncScheduler.schedule(this)
                val cachedProfile = store.loadProfile()
                val cachedRanking = store.loadRanking()
                // A local ranking with the run's score is built only when both a cached profile
                // and a cached ranking exist; otherwise the cached ranking is shown as it is.
                val local = cachedProfile?.let { cachedRanking?.let { snapshot -> rankingWithLocalScore(snapshot, it, runScore) } }
                local?.let(store::saveRanking)
                val content = finishedGameDialogContent(runScore, previousBest, played, true, r.won, level)
                mainHandler.post { ranking = local ?: cachedRanking; showBoardEnd(content, runScore) }
            }
        }
    }

    /** A won board goes on to the next level with the run's score; a lost one ends the run. */
    private fun showBoardEnd(content: FinishedGameDialogContent?, runScore: Int, refusal: String? = null) {
        // On a refusal there is no content, so the engine's own outcome decides whether the run
        // continues.
        val won = content?.won ?: engine.won
        val message = content?.let { "${formatScore(it.score)}\n${it.statusMessage}" + (it.bonusMessage?.let { bonus -> "\n$bonus" } ?: "") }
        AlertDialog.Builder(this)
            .setTitle(content?.statusTitle ?: "BŁĄD")
            .setMessage(message ?: refusal)
            .setCancelable(false)
            .setPositiveButton(if (won) "NASTĘPNA PLANSZA" else "NOWA SERIA") { _, _ ->
                if (won) {
                    // The run keeps its runId and score; only the level and the carried score
                    // change before the next board.
                    boardLevel++
                    runScoreBefore = runScore
                    startBoard()
                } else {
                    startRun(difficulty)
                }
            }
            .show()
    }

    /** The ranking of this difficulty from the server, kept for offline use. */
    private fun fetchRanking(choice: Difficulty) = LeaderboardClient.fetchRanking(token, choice).also(store::saveRanking)

    /**
     * Offline, the cached ranking is used, which may belong to another difficulty than the one in
     * the heading.
     */
    private fun openRanking() = call({ fetchRanking(difficulty) }, { store.loadRanking() }) { snapshot ->
        ranking = snapshot
        snapshot.profile?.let { profile = it }
        val content = column(text("${difficulty.label} • ${snapshot.month}"))
        var playerRow: View? = null
        listOf("MIESIĄC" to snapshot.monthly, "WSZECH CZASÓW" to snapshot.allTime).forEach { (title, list) ->
            content.addView(text(title))
            // Prizes are shown only on the monthly list, which is found by identity with
            // snapshot.monthly.
            rankingEntriesWithPlayer(list).forEach { entry ->
                val prize = if (list === snapshot.monthly) monthlyPrizeForRank(entry.rank) else 0
                val own = isPlayerRankingEntry(entry, list.player)
                val line = entryRow(entry, listOfNotNull(rankingVipBadgeLabel(entry), if (prize > 0) "$prize GEM" else null), own)
                // Only the first matching row is kept, so the view scrolls to the monthly entry
                // when both lists contain the player.
                if (own && playerRow == null) playerRow = line
                content.addView(line)
            }
        }
        val scroll = showScreen("RANKING", content)
        playerRow?.let { line ->
            scroll.post {
                val viewport = IntArray(2).also(scroll::getLocationOnScreen)
                val top = IntArray(2).also(line::getLocationOnScreen)
                scroll.scrollTo(0, centeredRankingScrollY(scroll.scrollY, viewport[1], top[1], scroll.height, line.height))
            }
        }
    }

    private fun entryRow(entry: LeaderboardEntry, extras: List<String>, own: Boolean): View {
        val avatar = ImageView(this).apply { layoutParams = LinearLayout.LayoutParams(dp(32), dp(32)) }
        // The avatar is filled in when loading finishes; a null bitmap leaves it empty.
        AvatarLoader.load(this, entry.avatarUrl) { bitmap -> bitmap?.let(avatar::setImageBitmap) }
        val label = text((if (own) "» " else "") + "${entry.rank}. ${entry.nickname} • ${formatScore(entry.score)}" + extras.joinToString("") { " • $it" })
        return row(avatar, label).apply { if (own) setBackgroundColor(0x553A8DFF) }
    }

    private fun openShop() = call({ LeaderboardClient.fetchShop(requireToken()).also(::keepShop) }, { store.loadShop() }, ::showShop)

    private fun showShop(shop: ShopSnapshot) {
        // The profile is replaced and the board redrawn, so a newly active theme shows on hidden
        // cells at once.
        profile = shop.profile
        render()
        val content = column(
            text("GEMY: ${shop.profile.gemsBalance}"),
            text(vipRemainingLabel(shop.vipDaysRemaining)),
            text("WYZWANIE VIP: ${vipChallengeMainLabel(shop.profile.vipChallenge)}"),
            text(vipChallengeDetailLabel(shop.profile.vipChallenge)),
        )
        shop.products.forEach { product ->
            content.addView(text("${product.name} • ${shopPriceLabel(product, shop.vipDaysRemaining)}\n${product.description}"))
            content.addView(button(shopActionLabel(product)) { shopAction(product) })
        }
        showScreen("SKLEP", content)
    }

    private fun shopAction(product: ShopProduct) {
        // An active product does nothing when tapped.
        if (product.active) return
        if (shopActionRequiresPurchase(product)) {
            // Purchases have no offline fallback, so an unreachable server ends in an error
            // dialog.
            call({ LeaderboardClient.purchaseShopProduct(requireToken(), product.code).also(::keepShop) }, done = ::showShop)
        } else {
            call({ LeaderboardClient.activateShopProduct(requireToken(), product.code).also(::keepShop) }, {
                // Offline, an owned theme is applied to the cached shop and sent later by the sync job.
                store.loadShop()?.let { activateOwnedBlockSkin(it, product.code) }?.also { snapshot ->
                    keepShop(snapshot)
                    OfflineShopActivationStore(this).queue(product.code)
                    OfflineScoreSyncScheduler.schedule(this)
                }
            }, ::showShop)
        }
    }

    /**
     * The profile is saved along with the shop so the profile screen and skin agree with it
     * offline.
     */
    private fun keepShop(shop: ShopSnapshot) {
        store.saveShop(shop)
        store.saveProfile(shop.profile)
    }

    private fun openFriends() = call({ LeaderboardClient.fetchSocial(requireToken()).also(store::saveSocial) }, { store.loadSocial() }) { showFriends(it) }

    /**
     * found is null when no search has run; an empty list means a search found nobody, which adds
     * the "not found" line.
     */
    private fun showFriends(social: SocialSnapshot, found: List<SocialPlayer>? = null, search: String = "") {
        val content = column(text("ZNAJOMI ${social.friendCount}/${social.friendLimit}"))
        listOf("ZNAJOMI • MIESIĄC" to social.friendsMonthly, "ZNAJOMI • WSZECH CZASÓW" to social.friendsAllTime).forEach { (title, list) ->
            content.addView(text(title))
            rankingEntriesWithPlayer(list).forEach { content.addView(entryRow(it, listOfNotNull(rankingVipBadgeLabel(it)), isPlayerRankingEntry(it, list.player))) }
        }
        listOf("ZNAJOMI" to social.friends, "ZAPROSZENIA" to social.incoming, "WYSŁANE" to social.outgoing, "ZNALEZIENI" to found.orEmpty()).forEach { (title, players) ->
            if (players.isNotEmpty()) content.addView(text(title))
            players.forEach { player -> content.addView(button("${player.nickname} • ${socialPlayerActionLabel(player.relationship)}") { friendAction(player) }) }
        }
        if (found?.isEmpty() == true) content.addView(text("Nie znaleziono graczy."))
        val query = EditText(this).apply { hint = "Nick gracza"; setText(search) }
        content.addView(query)
        content.addView(button("SZUKAJ") {
            val text = query.text.toString()
            call({ LeaderboardClient.searchPlayers(requireToken(), text) }) { showFriends(social, it, text) }
        })
        showScreen("ZNAJOMI", content)
    }

    /**
     * Accepted friends and sent requests are removed, an incoming request is accepted, and any
     * other relationship, including null, sends a request. The returned snapshot is cached and
     * redrawn.
     */
    private fun friendAction(player: SocialPlayer) = call({
        val current = requireToken()
        when (player.relationship) {
            "accepted", "outgoing" -> LeaderboardClient.removeFriend(current, player.playerId)
            "incoming" -> LeaderboardClient.acceptFriend(current, player.playerId)
            else -> LeaderboardClient.requestFriend(current, player.playerId)
        }.also(store::saveSocial)
    }) { showFriends(it) }

    private fun openProfile() = call({ LeaderboardClient.fetchProfile(requireToken()).also(store::saveProfile) }, { store.loadProfile() }, ::showProfile)

    private fun showProfile(current: PlayerProfile) {
        profile = current
        val avatar = ImageView(this).apply { layoutParams = LinearLayout.LayoutParams(dp(96), dp(96)) }
        AvatarLoader.load(this, current.avatarUrl) { bitmap -> bitmap?.let(avatar::setImageBitmap) }
        val nickname = EditText(this).apply { hint = "Nick"; setText(current.nickname.orEmpty()) }
        val content = column(
            avatar,
            button("ZMIEŃ AVATAR") { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_AVATAR) }
                .apply { setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_avatar_gallery, 0, 0, 0) },
            nickname,
            button("ZAPISZ NICK") { val text = nickname.text.toString(); profileCall { LeaderboardClient.saveNickname(it, text) } },
            button("WIDOCZNY W WYSZUKIWANIU: ${if (current.friendSearchVisible) "TAK" else "NIE"}") {
                // Toggles the value the screen was built with; saving reopens the screen with the
                // server's value.
                profileCall { LeaderboardClient.saveFriendSearchVisibility(it, !current.friendSearchVisible) }
            },
            text(if (current.lkhAuthenticated) "KONTO LKH: ZALOGOWANO" else "KONTO LKH: GOŚĆ"),
        )
        if (current.lkhAuthenticated) {
            content.addView(button("WYLOGUJ LKH") { profileCall(LeaderboardClient::logoutLkh) })
        } else {
            val login = EditText(this).apply { hint = "Login LKH" }
            val password = EditText(this).apply { hint = "Hasło LKH"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
            content.addView(login)
            content.addView(password)
            content.addView(button("ZALOGUJ LKH") {
                // Login and password are read when the button is tapped, not when the screen is
                // built.
                val credentials = login.text.toString() to password.text.toString()
                profileCall { LeaderboardClient.loginLkh(it, credentials.first, credentials.second) }
            })
        }
        showScreen("PROFIL", content)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val picture = data?.data
        // Other request codes, a cancelled pick or a result without a URI are ignored.
        if (requestCode != PICK_AVATAR || resultCode != RESULT_OK || picture == null) return
        // The image is read and encoded inside call's work, so it happens on the background
        // thread.
        profileCall { LeaderboardClient.uploadAvatar(it, avatarJpeg(picture)) }
    }

    /** The picked picture turned upright by its EXIF orientation, scaled to at most 256 x 256, as JPEG. */
    private fun avatarJpeg(picture: Uri): ByteArray {
        // EXIF is read from one stream and the bitmap is decoded from a second, because reading
        // the first consumes it.
        val exif = open(picture).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        // Mirrored EXIF orientations become a rotation followed by a horizontal mirror; unknown
        // values keep the picture as it is.
        val orientation = when (exif) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> AvatarOrientation(0, true)
            ExifInterface.ORIENTATION_ROTATE_180 -> AvatarOrientation(180, false)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> AvatarOrientation(180, true)
            ExifInterface.ORIENTATION_TRANSPOSE -> AvatarOrientation(90, true)
            ExifInterface.ORIENTATION_ROTATE_90 -> AvatarOrientation(90, false)
            ExifInterface.ORIENTATION_TRANSVERSE -> AvatarOrientation(270, true)
            ExifInterface.ORIENTATION_ROTATE_270 -> AvatarOrientation(270, false)
            else -> AvatarOrientation(0, false)
        }
        val source = open(picture).use(BitmapFactory::decodeStream) ?: throw IllegalArgumentException("Nie można odczytać zdjęcia.")
        // For example, a 1024 x 768 picture gives 256 / 1024 = 0.25, so 256 x 192; pictures
        // already within 256 keep scale 1 and are never enlarged.
        val scale = minOf(1f, 256f / maxOf(source.width, source.height))
        // postScale applies after the rotation, so the picture is mirrored in its upright frame
        // and then shrunk.
        val matrix = Matrix().apply {
            postRotate(orientation.rotationDegrees.toFloat())
            if (orientation.flipHorizontal) postScale(-1f, 1f)
            postScale(scale, scale)
        }
        val upright = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        // JPEG at quality 90 is what uploadAvatar receives.
        return ByteArrayOutputStream().also { upright.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    private fun open(picture: Uri) = contentResolver.openInputStream(picture) ?: throw FileNotFoundException(picture.toString())

    /**
     * The nickname preference is updated so later bootstraps send the saved name. There is no
     * fallback, so offline edits end in an error dialog.
     */
    private fun profileCall(work: (String) -> PlayerProfile) = call({
        work(requireToken()).also {
            store.saveProfile(it)
            preferences.edit().putString("nickname", it.nickname).apply()
        }
    }) { updated -> render(); showProfile(updated) }

    /**
     * Runs work on the executor and hands its result to done on the main thread. When the server
     * can't be reached, fallback's value (a cached one) is used; a failure left over is shown.
     */
    private fun <T> call(work: () -> T, fallback: () -> T? = { null }, done: (T) -> Unit) {
        executor.execute {
            // A fallback is tried only for offline errors; a null from it, or any other error,
            // rethrows the original error. An exception thrown inside the fallback also ends up in
            // showError.
            val outcome = runCatching(work).recoverCatching { error -> if (isOffline(error)) fallback() ?: throw error else throw error }
            mainHandler.post { outcome.fold(done, ::showError) }
        }
    }

    private fun showError(error: Throwable) {
        // A LeaderboardException shows the server's message; a plain IOException, or a
        // LeaderboardException without a message, shows the no-connection text.
        val message = (error as? LeaderboardException)?.message
            ?: if (error is IOException) "Brak połączenia z serwerem." else error.message ?: error.toString()
        AlertDialog.Builder(this).setTitle("BŁĄD").setMessage(message).setPositiveButton("OK", null).show()
    }

    /** A lost connection or a refusal that may pass later; a plain refusal is not. */
    private fun isOffline(error: Throwable) = error is IOException && (error !is LeaderboardException || error.retryable)

    /**
     * Being an IOException, a missing token counts as offline, so cached fallbacks are used and
     * finished games are queued.
     */
    private fun requireToken(): String = token ?: throw IOException("Brak profilu gracza")

    private fun showScreen(title: String, content: View): ScrollView {
        // Only one screen is open at a time; opening another closes the previous one.
        screen?.dismiss()
        val scroll = ScrollView(this).apply { addView(content) }
        screen = AlertDialog.Builder(this).setTitle(title).setView(scroll).setNegativeButton("ZAMKNIJ", null).show()
        // The scroll view is returned so openRanking can scroll it to the player's row.
        return scroll
    }

    private fun text(value: String) = TextView(this).apply { text = value; setPadding(dp(8), dp(4), dp(8), dp(4)) }

    private fun button(label: String, action: () -> Unit) = Button(this).apply { text = label; setOnClickListener { action() } }

    private fun column(vararg views: View) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; views.forEach(::addView) }

    private fun row(vararg views: View) = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; views.forEach(::addView) }

    /**
     * For example, at density 2.0, dp(32) gives 64 pixels; fractions are dropped.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        // Request code that onActivityResult checks to recognize the avatar picker's answer.
        const val PICK_AVATAR = 1
    }
}
