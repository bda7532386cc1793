/*
 * Pure helpers turn ranking, social, VIP and shop data into projected ranks, scroll offsets and
 * Polish UI labels. LeaderboardClient is a blocking JSON-over-HTTP client for the game server.
 * Every client call goes through request, or requestAvatarUpload for the multipart avatar, which
 * targets the API URL with ?action=<name> and adds the token header when there is one. The call
 * either returns the parsed JSON object or throws LeaderboardException with a retryable flag and
 * the HTTP status. The parse functions then map that JSON into profile, board, social and shop
 * models, filling absent optional keys with defaults.
 */
package pl.draririo.saper

import java.io.BufferedReader
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ranks 1, 2 and 3 get 100, 70 and 30; null and every other rank get 0.
 */
fun monthlyPrizeForRank(rank: Int?): Int = when (rank) {
    1 -> 100
    2 -> 70
    3 -> 30
    else -> 0
}

/**
 * Keeps the player's stored rank, with the second value false, when the board's player entry has
 * this nickname (ignoring case) and the new score is not higher. Otherwise the rank is one plus
 * the number of other entries scoring at or above currentScore, so ties place behind. Others at
 * 900, 700 and 500 with a score of 700 give rank 3.
 */
fun projectMonthlyRank(
    board: RankingBoard,
    playerNickname: String,
    currentScore: Int,
): LiveRankProjection {
    val previousPlayer = board.player?.takeIf { it.nickname.equals(playerNickname, ignoreCase = true) }
    if (previousPlayer != null && currentScore <= previousPlayer.score) {
        return LiveRankProjection(previousPlayer.rank, false)
    }

    val others = board.entries.filterNot { it.nickname.equals(playerNickname, ignoreCase = true) }
    val ahead = others.count { it.score >= currentScore }
    // The second value is true only when at least 50 others are listed and all of them are ahead,
    // which puts the projection just past the visible list.
    val visibleLimit = others.size >= 50
    return LiveRankProjection(ahead + 1, visibleLimit && ahead == others.size)
}

/**
 * Merges the top entries, the context rows and the player row. A repeated (rank, lowercased
 * nickname) pair is dropped, keeping the first copy, and the rows are then sorted by rank.
 */
fun rankingEntriesWithPlayer(board: RankingBoard): List<LeaderboardEntry> {
    val allEntries = board.entries + board.playerContext + listOfNotNull(board.player)
    val seen = hashSetOf<Pair<Int, String>>()
    return allEntries
        .filter { entry -> seen.add(entry.rank to entry.nickname.lowercase(Locale.ROOT)) }
        .sortedBy { it.rank }
}

/**
 * Matches on rank and on nickname ignoring case; a null player matches nothing.
 */
fun isPlayerRankingEntry(
    entry: LeaderboardEntry,
    player: LeaderboardEntry?,
): Boolean = player != null &&
    entry.rank == player.rank &&
    entry.nickname.equals(player.nickname, ignoreCase = true)

fun rankingVipBadgeLabel(entry: LeaderboardEntry): String? =
    if (entry.vip) "VIP" else null

/**
 * Computes the scroll offset that puts the player's row in the middle of the viewport. With scroll
 * 300, viewport top 100, row top 700, viewport height 500 and row height 60, the result is 300 +
 * 600 - 220 = 680. It is clamped at 0 for rows near the top.
 */
fun centeredRankingScrollY(
    currentScrollY: Int,
    viewportTopOnScreen: Int,
    playerTopOnScreen: Int,
    viewportHeight: Int,
    playerRowHeight: Int,
): Int {
    val rowOffset = playerTopOnScreen - viewportTopOnScreen
    val targetOffset = (viewportHeight - playerRowHeight) / 2
    return (currentScrollY + rowOffset - targetOffset).coerceAtLeast(0)
}

/**
 * Maps the relationship to the button text; null or any unknown value gives the add label.
 */
fun socialPlayerActionLabel(relationship: String?): String = when (relationship) {
    "accepted" -> "USUŃ"
    "outgoing" -> "ANULUJ"
    "incoming" -> "AKCEPTUJ"
    else -> "DODAJ"
}

/**
 * Zero or negative days give the inactive label, and 1 uses the singular form.
 */
fun vipRemainingLabel(daysRemaining: Int): String = when {
    daysRemaining <= 0 -> "VIP NIEAKTYWNY"
    daysRemaining == 1 -> "POZOSTAŁ 1 DZIEŃ"
    else -> "POZOSTAŁO $daysRemaining DNI"
}

/**
 * Each count is capped at its requirement, so 12 wins out of 10 required shows 10/10.
 */
fun vipChallengeMainLabel(progress: VipChallengeProgress): String =
    if (progress.claimed) {
        "ODEBRANE • ${progress.rewardDays} DNI VIP"
    } else {
        "WYGRANE ${minOf(progress.games, progress.gamesRequired)}/${progress.gamesRequired} • POLA ${minOf(progress.lines, progress.linesRequired)}/${progress.linesRequired}"
    }

fun vipChallengeDetailLabel(progress: VipChallengeProgress): String =
    if (progress.claimed) {
        "Nagroda została dopisana do Twojego okresu VIP."
    } else {
        "ŚREDNI+ ${minOf(progress.level, progress.levelRequired)}/${progress.levelRequired} • DNI GRY ${minOf(progress.days, progress.daysRequired)}/${progress.daysRequired}"
    }

/**
 * Branch order matters: a zero price wins over ownership, and an owned VIP shows its remaining
 * days instead of a price.
 */
fun shopPriceLabel(product: ShopProduct, vipDaysRemaining: Int): String = when {
    product.priceGems == 0 -> "GRATIS"
    product.kind == "vip" && product.owned -> vipRemainingLabel(vipDaysRemaining)
    product.kind == "board_theme" && product.owned -> "KUPIONY"
    else -> "${product.priceGems} GEM"
}

/**
 * Active products are checked first. VIP always offers a priced purchase or extension, while other
 * owned items offer use.
 */
fun shopActionLabel(product: ShopProduct): String = when {
    product.active && product.priceGems == 0 -> "AKTYWNE"
    product.active -> "AKTYWNE"
    product.kind == "vip" && product.owned -> "PRZEDŁUŻ O 30 DNI • ${product.priceGems} GEM"
    product.kind == "vip" -> "KUP VIP NA 30 DNI • ${product.priceGems} GEM"
    product.owned -> "UŻYJ"
    else -> "KUP • ${product.priceGems} GEM"
}

/**
 * VIP always goes through purchase, since extending it is a purchase; other products need one only
 * when unowned and priced.
 */
fun shopActionRequiresPurchase(product: ShopProduct): Boolean =
    product.kind == "vip" || (!product.owned && product.priceGems > 0)

/**
 * Every call blocks on network I/O. It either returns parsed models or throws
 * LeaderboardException, or JSONException when a required key is missing.
 */
internal object LeaderboardClient {
    private const val API_URL = "https://game-api.example/api/saper.php"

    /** The system property saper.apiUrl, when set, points the client at another server. */
    private fun apiUrl(): String = System.getProperty("saper.apiUrl") ?: API_URL

    // The nickname is sent only when it is non-blank, and the token may be null; the response
    // supplies the token and profile.
    fun bootstrap(deviceId: String, token: String?, nickname: String?): BootstrapResult {
        val body = JSONObject().put("deviceId", deviceId)
        if (!nickname.isNullOrBlank()) {
            body.put("nickname", nickname)
        }
        val response = request("bootstrap", "POST", token, body)
        return BootstrapResult(
            token = response.getString("token"),
            profile = parseProfile(response.getJSONObject("profile")),
        )
    }

    fun fetchProfile(token: String): PlayerProfile =
        parseProfile(request("profile", "GET", token, null).getJSONObject("profile"))


    fun saveNickname(token: String, nickname: String): PlayerProfile =
        parseProfile(
            request("nickname", "POST", token, JSONObject().put("nickname", nickname))
                .getJSONObject("profile"),
        )

    fun saveFriendSearchVisibility(token: String, visible: Boolean): PlayerProfile =
        parseProfile(
            request("friend-search-visibility", "POST", token, JSONObject().put("visible", visible))
                .getJSONObject("profile"),
        )

    // The JPEG bytes are sent unchanged as one multipart part.
    fun uploadAvatar(token: String, jpeg: ByteArray): PlayerProfile =
        parseProfile(requestAvatarUpload(token, jpeg).getJSONObject("profile"))

    // The login and password travel in the JSON body alongside the existing token, and the updated
    // profile is returned.
    fun loginLkh(token: String, login: String, password: String): PlayerProfile =
        parseProfile(
            request("login", "POST", token, JSONObject().put("login", login).put("password", password))
                .getJSONObject("profile"),
        )

    fun logoutLkh(token: String): PlayerProfile =
        parseProfile(request("logout", "POST", token, JSONObject()).getJSONObject("profile"))

    fun fetchShop(token: String): ShopSnapshot = parseShop(request("shop", "GET", token, null))

    fun purchaseShopProduct(token: String, productCode: String): ShopSnapshot =
        parseShop(request("shop-purchase", "POST", token, JSONObject().put("productCode", productCode)))

    fun activateShopProduct(token: String, productCode: String): ShopSnapshot =
        parseShop(request("shop-activate", "POST", token, JSONObject().put("productCode", productCode)))

    // The difficulty is appended to the action text, giving ?action=ranking&difficulty=<wireName>.
    // The token may be null, and the profile is null when the response has none.
    fun fetchRanking(token: String?, difficulty: Difficulty = Difficulty.EXPERT): RankingSnapshot {
        val response = request("ranking&difficulty=${difficulty.wireName}", "GET", token, null)
        return RankingSnapshot(
            month = response.getString("month"),
            allTime = parseBoard(response.getJSONObject("allTime")),
            monthly = parseBoard(response.getJSONObject("monthly")),
            profile = response.optJSONObject("profile")?.let(::parseProfile),
        )
    }

    fun fetchSocial(token: String): SocialSnapshot =
        parseSocial(request("social", "GET", token, null).getJSONObject("social"))

    fun searchPlayers(token: String, query: String): List<SocialPlayer> {
        val response = request("player-search", "POST", token, JSONObject().put("query", query))
        // A missing players array means no matches.
        val players = response.optJSONArray("players") ?: return emptyList()
        return List(players.length()) { index -> parseSocialPlayer(players.getJSONObject(index)) }
    }

    fun requestFriend(token: String, playerId: String): SocialSnapshot =
        socialAction("friend-request", token, JSONObject().put("playerId", playerId))

    fun acceptFriend(token: String, playerId: String): SocialSnapshot =
        socialAction("friend-accept", token, JSONObject().put("playerId", playerId))

    fun removeFriend(token: String, playerId: String): SocialSnapshot =
        socialAction("friend-remove", token, JSONObject().put("playerId", playerId))

    // Friend request, accept and remove all answer with the refreshed social snapshot.
    private fun socialAction(action: String, token: String, body: JSONObject): SocialSnapshot =
        parseSocial(request(action, "POST", token, body).getJSONObject("social"))

    fun startGame(
        token: String,
        gameId: String? = null,
        runId: String? = null,
        boardLevel: Int = 1,
        mineCount: Int? = null,
        difficulty: Difficulty = Difficulty.EASY,
        seedHex: String? = null,
    ): String {
        // A null or blank gameId, runId or seedHex is left out. boardLevel is sent as at least 1,
        // and a null mineCount is filled from SaperSeriesRules using the difficulty and the
        // boardLevel argument.
        val body = JSONObject().apply {
            if (!gameId.isNullOrBlank()) put("gameId", gameId)
            put("difficulty", difficulty.wireName)
            put("rulesVersion", MinesweeperScoring.RULES_VERSION)
            if (!runId.isNullOrBlank()) put("runId", runId)
            put("boardLevel", boardLevel.coerceAtLeast(1))
            put("mineCount", mineCount ?: SaperSeriesRules.mineCount(difficulty, boardLevel))
            if (!seedHex.isNullOrBlank()) put("seed", seedHex)
        }
        // Returns the gameId from the response; a missing key throws JSONException.
        return request("start-game", "POST", token, body).getString("gameId")
    }

    fun finishGame(
        token: String,
        gameId: String,
        result: FinishedGameResult,
        allowOfflineSession: Boolean = false,
    ): FinishedGameResponse {
        val body = JSONObject()
            .put("gameId", gameId)
            .put("difficulty", result.difficulty.wireName)
            .put("seed", result.seedHex)
            .put("firstCell", result.firstCell)
            .put("durationMs", result.durationMs)
            .put("moveCount", result.moveCount)
            .put("safeRevealed", result.safeRevealed)
            .put("transcript", result.transcript)
            .put("offline", allowOfflineSession)
        // Fields are added by rulesVersion: 2 and up add rulesVersion, correctFlags and score, and
        // 4 and up add the run fields. Version 3 therefore sends flags and score but no run data.
        if (result.rulesVersion >= 2) {
            body.put("rulesVersion", result.rulesVersion)
                .put("correctFlags", result.correctFlags)
                .put("score", result.score)
        }
        if (result.rulesVersion >= 4) {
            body.put("runId", result.runId)
                .put("boardLevel", result.boardLevel)
                .put("won", result.won)
                .put("mineCount", result.mineCount)
                .put("runScoreBefore", result.runScoreBefore)
        }
        // The response must contain profile, allTime and monthly objects, or JSONException is
        // thrown.
        val response = request(
            "finish-game",
            "POST", token,
            body,
        )
        // The reward block is optional, and both values become 0 without it. rewardAmount (gems)
        // comes from reward.amount and vipDaysAwarded from reward.vipDays.
        val reward = response.optJSONObject("reward")
        // score falls back to the locally computed score when the response has no
        // "score".
        return FinishedGameResponse(
            profile = parseProfile(response.getJSONObject("profile")),
            allTime = parseBoard(response.getJSONObject("allTime")),
            monthly = parseBoard(response.getJSONObject("monthly")),
            rewardAmount = reward?.optInt("amount", 0) ?: 0,
            vipDaysAwarded = reward?.optInt("vipDays", 0) ?: 0,
            score = response.optInt("score", result.score),
        )
    }

    private fun request(
        action: String,
        method: String,
        token: String?,
        body: JSONObject?,
    ): JSONObject {
        // The action text goes into the query string as given, so extra parameters such as the
        // ranking difficulty ride along in it.
        val url = URL("${apiUrl()}?action=$action")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            // Connect and read timeouts are 8 s each and caching is off. A body switches on output
            // and a UTF-8 JSON content type.
            requestMethod = method
            connectTimeout = 8_000
            readTimeout = 8_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Titans-Saper/1.0.8")
            if (!token.isNullOrBlank()) setRequestProperty("X-Saper-Token", token)
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }
        }
        try {
            if (body != null) {
                // The body is written and closed before responseCode is read, and that read sends
                // the request and waits for the status.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }
            }
            val code = connection.responseCode
            // Error bodies come from errorStream, which can be null; null or empty text leaves
            // json null.
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use(BufferedReader::readText)
            // runCatching turns an unparseable body into null instead of a throw.
            val json = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
            if (code !in 200..299) {
                // Prefers the server's non-blank "error" text, and otherwise uses a generic
                // message with the status code.
                val message = json?.optString("error")
                    ?.takeIf(String::isNotBlank)
                    ?: "Błąd serwera ($code)"
                // Auth, timeout, rate-limit and server errors may succeed on retry.
                val retryable = code == 401 || code == 408 || code == 425 || code == 429 || code >= 500
                throw LeaderboardException(message, retryable, code)
            }
            // A 2xx answer that is not a JSON object fails with an exception that carries only a
            // message.
            return json ?: throw LeaderboardException("Nieprawidłowa odpowiedź usługi gry")
        } finally {
            // The connection is released on every path, including throws.
            connection.disconnect()
        }
    }

    // The boundary is built from the current time in ms, and both timeouts are 12 s.
    private fun requestAvatarUpload(token: String, jpeg: ByteArray): JSONObject {
        val boundary = "TitansSaper-${System.currentTimeMillis()}"
        val connection = (URL("${apiUrl()}?action=avatar-upload").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 12_000
            useCaches = false
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Titans-Saper/1.0.8")
            setRequestProperty("X-Saper-Token", token)
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        try {
            // Writes one part named avatar with filename avatar.jpg and CRLF line breaks, and the
            // closing boundary ends in --. writeBytes writes one byte per char, which fits these
            // ASCII headers.
            DataOutputStream(connection.outputStream).use { output ->
                output.writeBytes("--$boundary\r\n")
                output.writeBytes("Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"\r\n")
                output.writeBytes("Content-Type: image/jpeg\r\n\r\n")
                output.write(jpeg)
                output.writeBytes("\r\n--$boundary--\r\n")
            }
            // Status handling, the error message and the retryable codes mirror request.
            val code = connection.responseCode
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use(BufferedReader::readText)
            val json = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
            if (code !in 200..299) {
                val message = json?.optString("error")
                    ?.takeIf(String::isNotBlank)
                    ?: "Błąd serwera ($code)"
                throw LeaderboardException(
                    message,
                    code == 401 || code == 408 || code == 425 || code == 429 || code >= 500,
                    code,
                )
            }
            return json ?: throw LeaderboardException("Nieprawidłowa odpowiedź usługi gry")
        } finally {
            connection.disconnect()
        }
    }

    // A missing entries or playerContext array becomes an empty list, and a missing player becomes
    // null.
    private fun parseBoard(json: JSONObject): RankingBoard {
        val entries = json.optJSONArray("entries")
            ?.let { array -> List(array.length()) { index -> parseEntry(array.getJSONObject(index)) } }
            .orEmpty()
        val context = json.optJSONArray("playerContext")
            ?.let { array -> List(array.length()) { index -> parseEntry(array.getJSONObject(index)) } }
            .orEmpty()
        return RankingBoard(
            entries = entries,
            player = json.optJSONObject("player")?.let(::parseEntry),
            playerContext = context,
        )
    }

    // playerId and nickname are required; a blank or "null" avatarUrl or relationship becomes
    // null.
    private fun parseSocialPlayer(json: JSONObject): SocialPlayer = SocialPlayer(
        playerId = json.getString("playerId"),
        nickname = json.getString("nickname"),
        vip = json.optBoolean("vip"),
        avatarUrl = json.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" },
        relationship = json.optString("relationship").takeIf { it.isNotBlank() && it != "null" },
    )

    private fun parseSocialPlayers(obj: JSONObject, name: String): List<SocialPlayer> =
        obj.optJSONArray(name)?.let { array -> List(array.length()) { index -> parseSocialPlayer(array.getJSONObject(index)) } }.orEmpty()

    // Both friend boards are required. friendCount defaults to 0, friendLimit to 100, and missing
    // player lists to empty.
    private fun parseSocial(json: JSONObject): SocialSnapshot = SocialSnapshot(
        friendsMonthly = parseBoard(json.getJSONObject("friendsMonthly")),
        friendsAllTime = parseBoard(json.getJSONObject("friendsAllTime")),
        friendCount = json.optInt("friendCount"),
        friendLimit = json.optInt("friendLimit", 100),
        friends = parseSocialPlayers(json, "friends"),
        incoming = parseSocialPlayers(json, "incoming"),
        outgoing = parseSocialPlayers(json, "outgoing"),
    )

    /**
     * customerId is null both when the key is missing and when it is JSON null. accountType falls
     * back to "customer" or "guest" depending on lkhAuthenticated. bestScores prefers
     * "bestScores" over "bestTimes" and drops any difficulty whose value is missing or not above
     * zero.
     */
    private fun parseProfile(json: JSONObject): PlayerProfile = PlayerProfile(
        playerId = json.getString("playerId"),
        nickname = json.optString("nickname").takeUnless { it.isBlank() || it == "null" },
        lkhAuthenticated = json.optBoolean("lkhAuthenticated"),
        accountType = json.optString("accountType", if (json.optBoolean("lkhAuthenticated")) "customer" else "guest"),
        ecosystemAccountUuid = json.optString("ecosystemAccountUuid").takeUnless { it.isBlank() || it == "null" },
        customerId = if (json.isNull("customerId")) null else json.optInt("customerId"),
        bestScore = json.optInt("bestScore"),
        gemsBalance = json.optInt("gemsBalance"),
        gemsEligible = json.optBoolean("gemsEligible"),
        activeBlockSkin = json.optString("activeTheme", json.optString("activeBlockSkin", "classic"))
            .ifBlank { "classic" },
        vipActive = json.optBoolean("vipActive"),
        vipUntil = json.optString("vipUntil").takeUnless { it.isBlank() || it == "null" },
        vipChallenge = parseVipChallenge(json.optJSONObject("vipChallenge")),
        avatarUrl = json.optString("avatarUrl").takeUnless { it.isBlank() || it == "null" },
        friendSearchVisible = json.optBoolean("friendSearchVisible", true),
        bestScores = (json.optJSONObject("bestScores") ?: json.optJSONObject("bestTimes"))?.let { scores ->
            Difficulty.entries.mapNotNull { difficulty ->
                scores.optInt(difficulty.wireName).takeIf { it > 0 }?.let { difficulty.wireName to it }
            }.toMap()
        }.orEmpty(),
    )

    // A null object or missing keys give 10 games, 500 lines, level 1 and 3 days required, and 5
    // reward days. Progress starts at zero, with completed and claimed false.
    private fun parseVipChallenge(json: JSONObject?): VipChallengeProgress =
        VipChallengeProgress(
            month = json?.optString("month").orEmpty(),
            games = json?.optInt("games") ?: 0,
            gamesRequired = json?.optInt("gamesRequired", 10) ?: 10,
            lines = json?.optInt("lines") ?: 0,
            linesRequired = json?.optInt("linesRequired", 500) ?: 500,
            level = json?.optInt("level") ?: 0,
            levelRequired = json?.optInt("levelRequired", 1) ?: 1,
            days = json?.optInt("days") ?: 0,
            daysRequired = json?.optInt("daysRequired", 3) ?: 3,
            rewardDays = json?.optInt("rewardDays", 5) ?: 5,
            completed = json?.optBoolean("completed") ?: false,
            claimed = json?.optBoolean("claimed") ?: false,
        )

    // rank and nickname are required; difficulty defaults to "expert" and score to 0.
    private fun parseEntry(json: JSONObject): LeaderboardEntry = LeaderboardEntry(
        rank = json.getInt("rank"),
        nickname = json.getString("nickname"),
        score = json.optInt("score"),
        vip = json.optBoolean("vip"),
        avatarUrl = json.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" },
        difficulty = json.optString("difficulty", "expert"),
    )

    // The shop object and its products array are required, as are each product's code, name,
    // description and kind. The skin prefers activeTheme, then activeBlockSkin, then classic, and
    // a blank value also becomes classic. profile is read beside shop, not inside it.
    private fun parseShop(json: JSONObject): ShopSnapshot {
        val shop = json.getJSONObject("shop")
        val productsJson = shop.getJSONArray("products")
        return ShopSnapshot(
            products = List(productsJson.length()) { index ->
                val item = productsJson.getJSONObject(index)
                ShopProduct(
                    code = item.getString("code"),
                    name = item.getString("name"),
                    description = item.getString("description"),
                    priceGems = item.optInt("priceGems"),
                    kind = item.getString("kind"),
                    accent = item.optString("accent", "#49F2D7"),
                    owned = item.optBoolean("owned"),
                    active = item.optBoolean("active"),
                )
            },
            activeBlockSkin = shop.optString("activeTheme", shop.optString("activeBlockSkin", "classic"))
                .ifBlank { "classic" },
            vipActive = shop.optBoolean("vipActive"),
            vipUntil = shop.optString("vipUntil").takeUnless { it.isBlank() || it == "null" },
            vipDaysRemaining = shop.optInt("vipDaysRemaining"),
            profile = parseProfile(json.getJSONObject("profile")),
        )
    }
}
