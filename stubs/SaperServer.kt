// Stand-in for the game's server (saper.php), which can't be had here. It keeps players, games,
// scores, shop state and friendships in memory and answers each action the way LeaderboardClient
// builds the request and reads the reply. Started in-process by the tests and by README's start
// command; the app reaches it through the saper.apiUrl system property.
package pl.draririo.saper

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SaperServer(private var port: Int = 0) {
    private class Refusal(val status: Int, message: String) : Exception(message)

    private class Player(val id: String, val deviceId: String, val token: String, var nickname: String) {
        var lkh = false
        var avatar: ByteArray? = null
        var avatarVersion = 0
        var searchVisible = true
        var gems = 0
        var skin = "classic"
        val themes = mutableSetOf("classic")
        var vipUntil: LocalDate? = null
        val best = mutableMapOf<String, Int>()
        val monthlyBest = mutableMapOf<String, Int>()
        var prizeMonth = ""
        var challengeMonth = ""
        var wins = 0
        var lines = 0
        var level = 0
        val playedDays = mutableSetOf<LocalDate>()
        var claimed = false
    }

    private val players = LinkedHashMap<String, Player>()
    private val games = HashMap<String, String>()
    private val finished = mutableSetOf<String>()
    private val requests = mutableSetOf<Pair<String, String>>()
    private val friendships = mutableSetOf<Set<String>>()
    private var http: HttpServer? = null

    val url: String get() = "http://127.0.0.1:$port/api/saper.php"

    /** Starts listening; after stop() it comes back on the same port with what it held. */
    fun start(): SaperServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        port = server.address.port
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/avatars/")) {
            val bytes = players[path.removePrefix("/avatars/").substringBeforeLast('-')]?.avatar
            exchange.responseHeaders.add("Content-Type", "image/jpeg")
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1L)
            bytes?.let { exchange.responseBody.write(it) }
            exchange.close()
            return
        }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val raw = exchange.requestBody.readBytes()
        val (status, reply) = try {
            200 to answer(query["action"].orEmpty(), query, exchange.requestHeaders.getFirst("X-Saper-Token"), exchange.requestHeaders.getFirst("Content-Type").orEmpty(), raw)
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("error", refusal.message)
        } catch (error: org.json.JSONException) {
            400 to JSONObject().put("error", "Nieprawidłowe zapytanie")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
        exchange.close()
    }

    private fun answer(action: String, query: Map<String, String>, token: String?, type: String, raw: ByteArray): JSONObject {
        val body = if (type.startsWith("application/json")) JSONObject(String(raw)) else JSONObject()
        if (action == "bootstrap") return bootstrap(body)
        if (action == "ranking") {
            val player = players.values.firstOrNull { it.token == token }
            val difficulty = query["difficulty"] ?: "expert"
            return JSONObject().put("month", month())
                .put("allTime", board(players.values.toList(), player, difficulty) { it.best })
                .put("monthly", board(players.values.toList(), player, difficulty) { it.monthlyBest })
                .put("profile", player?.let(::profile) ?: JSONObject.NULL)
        }
        val player = players.values.firstOrNull { !token.isNullOrBlank() && it.token == token }
            ?: throw Refusal(401, "Sesja wygasła")
        return when (action) {
            "profile", "logout" -> { if (action == "logout") player.lkh = false; withProfile(player) }
            "nickname" -> {
                player.nickname = body.getString("nickname").trim().ifBlank { throw Refusal(400, "Nick nie może być pusty") }
                withProfile(player)
            }
            "friend-search-visibility" -> { player.searchVisible = body.getBoolean("visible"); withProfile(player) }
            "login" -> {
                if (body.getString("login").isBlank() || body.getString("password").isBlank()) throw Refusal(403, "Podaj login i hasło konta LKH")
                player.lkh = true
                withProfile(player)
            }
            "avatar-upload" -> {
                player.avatar = avatarPart(type, raw) ?: throw Refusal(400, "Brak zdjęcia")
                player.avatarVersion++
                withProfile(player)
            }
            "shop" -> shop(player)
            "shop-purchase" -> purchase(player, body.getString("productCode"))
            "shop-activate" -> {
                val code = body.getString("productCode")
                if (code !in player.themes) throw Refusal(409, "Ten motyw nie jest kupiony")
                player.skin = code
                shop(player)
            }
            "social" -> social(player)
            "player-search" -> {
                val text = body.optString("query").trim()
                val found = players.values.filter {
                    it !== player && it.searchVisible && text.isNotEmpty() && it.nickname.contains(text, ignoreCase = true)
                }
                JSONObject().put("players", JSONArray(found.map { socialPlayer(player, it) }))
            }
            "friend-request", "friend-accept", "friend-remove" -> {
                val other = players[body.getString("playerId")]?.takeIf { it !== player } ?: throw Refusal(404, "Nie ma takiego gracza")
                when {
                    action == "friend-remove" -> {
                        requests.remove(player.id to other.id); requests.remove(other.id to player.id)
                        friendships.remove(setOf(player.id, other.id))
                    }
                    (other.id to player.id) in requests -> {
                        requests.remove(other.id to player.id); friendships.add(setOf(player.id, other.id))
                    }
                    action == "friend-accept" -> throw Refusal(409, "Brak zaproszenia od tego gracza")
                    setOf(player.id, other.id) !in friendships -> {
                        if (friendships.count { player.id in it } >= FRIEND_LIMIT) throw Refusal(409, "Osiągnięto limit znajomych")
                        requests.add(player.id to other.id)
                    }
                }
                social(player)
            }
            "start-game" -> {
                val id = body.optString("gameId").ifBlank { UUID.randomUUID().toString() }
                games[id] = player.id
                JSONObject().put("gameId", id)
            }
            "finish-game" -> finish(player, body)
            else -> throw Refusal(404, "Nieznana akcja")
        }
    }

    private fun bootstrap(body: JSONObject): JSONObject {
        val deviceId = body.getString("deviceId").ifBlank { throw Refusal(400, "Brak identyfikatora urządzenia") }
        // A new player gets the nickname it sent, or a numbered one.
        val player = players.values.firstOrNull { it.deviceId == deviceId } ?: Player(UUID.randomUUID().toString(), deviceId,
            UUID.randomUUID().toString(), body.optString("nickname").ifBlank { "Gracz ${players.size + 1}" }).also { players[it.id] = it }
        return withProfile(player).put("token", player.token)
    }

    private fun finish(player: Player, body: JSONObject): JSONObject {
        val gameId = body.getString("gameId")
        if (games[gameId] != player.id && !body.optBoolean("offline")) throw Refusal(404, "Nieznana gra")
        if (!finished.add(gameId)) throw Refusal(409, "Ta gra jest już zapisana")
        games.remove(gameId)
        val difficulty = body.getString("difficulty")
        val total = body.optInt("runScoreBefore") + body.optInt("score")
        if (total > (player.best[difficulty] ?: 0)) player.best[difficulty] = total
        val month = month()
        if (player.challengeMonth != month) {
            player.challengeMonth = month
            player.wins = 0; player.lines = 0; player.level = 0; player.playedDays.clear(); player.claimed = false
            player.monthlyBest.clear()
        }
        if (total > (player.monthlyBest[difficulty] ?: 0)) player.monthlyBest[difficulty] = total
        if (body.optBoolean("won")) player.wins++
        player.lines += body.optInt("safeRevealed")
        if (difficulty != "easy") player.level = maxOf(player.level, body.optInt("boardLevel", 1))
        player.playedDays += today()
        val reward = JSONObject()
        val rank = ranked(players.values.toList(), difficulty) { it.monthlyBest }.indexOf(player) + 1
        val prize = monthlyPrizeForRank(rank.takeIf { it > 0 })
        if (prize > 0 && player.prizeMonth != month) {
            player.prizeMonth = month
            player.gems += prize
            reward.put("amount", prize)
        }
        if (!player.claimed && challengeComplete(player)) {
            player.claimed = true
            player.vipUntil = maxOf(player.vipUntil ?: today(), today()).plusDays(REWARD_DAYS.toLong())
            reward.put("vipDays", REWARD_DAYS)
        }
        return withProfile(player)
            .put("allTime", board(players.values.toList(), player, difficulty) { it.best })
            .put("monthly", board(players.values.toList(), player, difficulty) { it.monthlyBest })
            .put("score", total)
            .apply { if (reward.length() > 0) put("reward", reward) }
    }

    private fun purchase(player: Player, code: String): JSONObject {
        val price = PRICES[code] ?: throw Refusal(404, "Nie ma takiego produktu")
        if (code in player.themes) throw Refusal(409, "Ten motyw jest już kupiony")
        if (player.gems < price) throw Refusal(409, "Za mało gemów")
        player.gems -= price
        if (code == VIP) player.vipUntil = maxOf(player.vipUntil ?: today(), today()).plusDays(30) else player.themes += code
        return shop(player)
    }

    private fun shop(player: Player): JSONObject {
        val products = listOf("classic" to 0, *PRICES.toList().toTypedArray()).map { (code, price) ->
            JSONObject().put("code", code).put("name", NAMES.getValue(code)).put("description", DESCRIPTIONS.getValue(code))
                .put("priceGems", price).put("kind", if (code == VIP) "vip" else "board_theme")
                .put("owned", if (code == VIP) vipActive(player) else code in player.themes)
                .put("active", code == player.skin)
        }
        return withProfile(player).put("shop", JSONObject().put("products", JSONArray(products))
            .put("activeBlockSkin", player.skin).put("vipActive", vipActive(player))
            .put("vipUntil", player.vipUntil?.toString() ?: JSONObject.NULL).put("vipDaysRemaining", vipDays(player)))
    }

    private fun social(player: Player): JSONObject {
        val friends = players.values.filter { setOf(player.id, it.id) in friendships }
        val circle = friends + player
        // Each one's best score over all difficulties, with the difficulty it was made in.
        fun friendBoard(scores: (Player) -> Map<String, Int>): JSONObject {
            val rows = circle.mapNotNull { one -> scores(one).maxByOrNull { it.value }?.let { one to it } }.sortedByDescending { it.second.value }
            val entries = rows.mapIndexed { index, (one, best) -> entry(index + 1, one, best.value, best.key) }
            return JSONObject().put("entries", JSONArray(entries))
                .put("player", entries.getOrNull(rows.indexOfFirst { it.first === player }) ?: JSONObject.NULL)
        }
        return JSONObject().put("social", JSONObject()
            .put("friendsMonthly", friendBoard { it.monthlyBest })
            .put("friendsAllTime", friendBoard { it.best })
            .put("friendCount", friends.size).put("friendLimit", FRIEND_LIMIT)
            .put("friends", JSONArray(friends.map { socialPlayer(player, it) }))
            .put("incoming", JSONArray(requests.filter { it.second == player.id }.map { socialPlayer(player, players.getValue(it.first)) }))
            .put("outgoing", JSONArray(requests.filter { it.first == player.id }.map { socialPlayer(player, players.getValue(it.second)) })))
    }

    private fun socialPlayer(viewer: Player, other: Player): JSONObject = JSONObject()
        .put("playerId", other.id).put("nickname", other.nickname).put("vip", vipActive(other))
        .put("avatarUrl", avatarUrl(other) ?: JSONObject.NULL)
        .put("relationship", when {
            setOf(viewer.id, other.id) in friendships -> "accepted"
            (viewer.id to other.id) in requests -> "outgoing"
            (other.id to viewer.id) in requests -> "incoming"
            else -> JSONObject.NULL
        })

    private fun ranked(all: List<Player>, difficulty: String, scores: (Player) -> Map<String, Int>): List<Player> =
        all.filter { (scores(it)[difficulty] ?: 0) > 0 }.sortedByDescending { scores(it)[difficulty] }

    private fun board(all: List<Player>, player: Player?, difficulty: String, scores: (Player) -> Map<String, Int>): JSONObject {
        val rows = ranked(all, difficulty, scores)
        val entries = rows.mapIndexed { index, it -> entry(index + 1, it, scores(it).getValue(difficulty), difficulty) }
        val own = rows.indexOf(player)
        val context = if (own < 0) emptyList() else entries.subList((own - 2).coerceAtLeast(0), (own + 3).coerceAtMost(entries.size))
        return JSONObject().put("entries", JSONArray(entries.take(TOP)))
            .put("player", entries.getOrNull(own) ?: JSONObject.NULL)
            .put("playerContext", JSONArray(context))
    }

    private fun entry(rank: Int, player: Player, score: Int, difficulty: String): JSONObject = JSONObject()
        .put("rank", rank).put("nickname", player.nickname).put("score", score).put("vip", vipActive(player))
        .put("avatarUrl", avatarUrl(player) ?: JSONObject.NULL).put("difficulty", difficulty)

    private fun withProfile(player: Player): JSONObject = JSONObject().put("profile", profile(player))

    private fun profile(player: Player): JSONObject = JSONObject()
        .put("playerId", player.id).put("nickname", player.nickname)
        .put("lkhAuthenticated", player.lkh).put("accountType", if (player.lkh) "customer" else "guest")
        .put("bestScore", player.best.values.maxOrNull() ?: 0).put("gemsBalance", player.gems).put("gemsEligible", true)
        .put("activeBlockSkin", player.skin).put("vipActive", vipActive(player))
        .put("vipUntil", player.vipUntil?.toString() ?: JSONObject.NULL)
        .put("vipChallenge", JSONObject().put("month", player.challengeMonth.ifBlank { month() })
            .put("games", player.wins).put("gamesRequired", GAMES_REQUIRED)
            .put("lines", player.lines).put("linesRequired", LINES_REQUIRED)
            .put("level", player.level).put("levelRequired", LEVEL_REQUIRED)
            .put("days", player.playedDays.size).put("daysRequired", DAYS_REQUIRED)
            .put("rewardDays", REWARD_DAYS).put("completed", challengeComplete(player)).put("claimed", player.claimed))
        .put("avatarUrl", avatarUrl(player) ?: JSONObject.NULL)
        .put("friendSearchVisible", player.searchVisible)
        .put("bestScores", JSONObject(player.best as Map<*, *>))

    private fun challengeComplete(player: Player): Boolean = player.wins >= GAMES_REQUIRED &&
        player.lines >= LINES_REQUIRED && player.level >= LEVEL_REQUIRED && player.playedDays.size >= DAYS_REQUIRED

    private fun avatarUrl(player: Player): String? =
        player.avatar?.let { URI(url).resolve("/avatars/${player.id}-${player.avatarVersion}.jpg").toString() }
    private fun vipDays(player: Player): Int = player.vipUntil?.let { ChronoUnit.DAYS.between(today(), it).toInt() }?.coerceAtLeast(0) ?: 0
    private fun vipActive(player: Player): Boolean = vipDays(player) > 0
    private fun today(): LocalDate = LocalDate.now(ZoneOffset.UTC)
    private fun month(): String = today().toString().take(7)

    /** The bytes of the multipart part named "avatar". */
    private fun avatarPart(type: String, raw: ByteArray): ByteArray? {
        val boundary = type.substringAfter("boundary=", "").ifBlank { return null }
        val text = String(raw, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { it.contains("name=\"avatar\"") } ?: return null
        return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1).takeIf { it.isNotEmpty() }
    }

    private companion object {
        const val VIP = "vip"
        const val TOP = 50
        const val FRIEND_LIMIT = 100
        const val GAMES_REQUIRED = 10
        const val LINES_REQUIRED = 500
        const val LEVEL_REQUIRED = 3
        const val DAYS_REQUIRED = 3
        const val REWARD_DAYS = 5
        val PRICES = linkedMapOf("solar_gold" to 60, "neon_aqua" to 90, VIP to 150)
        val NAMES = mapOf("classic" to "Klasyczny", "solar_gold" to "Słoneczne złoto", "neon_aqua" to "Neonowa woda", VIP to "VIP")
        val DESCRIPTIONS = mapOf("classic" to "Zwykłe szare pola.", "solar_gold" to "Złote pola planszy.",
            "neon_aqua" to "Turkusowe pola planszy.", VIP to "Odznaka VIP w rankingach na 30 dni.")
    }
}
