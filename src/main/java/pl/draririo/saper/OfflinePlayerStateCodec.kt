/*
 * Turns player profile, ranking, shop and social snapshots into JSON strings and parses them back,
 * using the org.json tree classes. Each public encode call builds a JSONObject through a private
 * writer and stringifies it. Each decode call goes through the shared decode helper, which yields
 * null instead of throwing. Writers and readers nest: profiles are embedded in ranking and shop
 * snapshots, and leaderboard boards in ranking and social ones. Readers use get* for required
 * keys, so a missing one fails the whole decode, and opt* with defaults for everything else.
 */
package pl.draririo.saper

import org.json.JSONArray
import org.json.JSONObject

object OfflinePlayerStateCodec {
    fun encodeProfile(profile: PlayerProfile): String = profileToJson(profile).toString()
    fun decodeProfile(raw: String?): PlayerProfile? = decode(raw, ::profileFromJson)

    fun encodeRanking(snapshot: RankingSnapshot): String = rankingToJson(snapshot).toString()
    fun decodeRanking(raw: String?): RankingSnapshot? = decode(raw, ::rankingFromJson)

    fun encodeShop(snapshot: ShopSnapshot): String = shopToJson(snapshot).toString()
    fun decodeShop(raw: String?): ShopSnapshot? = decode(raw, ::shopFromJson)

    fun encodeSocial(snapshot: SocialSnapshot): String = socialToJson(snapshot).toString()
    fun decodeSocial(raw: String?): SocialSnapshot? = decode(raw, ::socialFromJson)

    /**
     * Shared entry point for every decodeX call, so all four snapshot types fail the same way:
     * null comes back, never an exception.
     */
    private fun <T> decode(raw: String?, parser: (JSONObject) -> T?): T? {
        // Null, empty and whitespace-only input return null before JSONObject is constructed.
        if (raw.isNullOrBlank()) return null
        // Catches the parse error for malformed text and any exception from a get* call on a
        // missing required key anywhere in the nested tree, turning either into null.
        return runCatching { parser(JSONObject(raw)) }.getOrNull()
    }

    /**
     * Nullable fields are written as JSONObject.NULL because org.json's put with a null value
     * removes the key. The readers treat an absent key and an explicit null the same way.
     */
    private fun profileToJson(profile: PlayerProfile): JSONObject = JSONObject()
        .put("playerId", profile.playerId)
        .put("nickname", profile.nickname ?: JSONObject.NULL)
        .put("lkhAuthenticated", profile.lkhAuthenticated)
        .put("accountType", profile.accountType)
        .put("ecosystemAccountUuid", profile.ecosystemAccountUuid ?: JSONObject.NULL)
        .put("customerId", profile.customerId ?: JSONObject.NULL)
        .put("bestScore", profile.bestScore)
        .put("gemsBalance", profile.gemsBalance)
        .put("gemsEligible", profile.gemsEligible)
        .put("activeBlockSkin", profile.activeBlockSkin)
        .put("vipActive", profile.vipActive)
        .put("vipUntil", profile.vipUntil ?: JSONObject.NULL)
        .put("vipChallenge", vipChallengeToJson(profile.vipChallenge))
        .put("avatarUrl", profile.avatarUrl ?: JSONObject.NULL)
        .put("friendSearchVisible", profile.friendSearchVisible)
        .put("bestScores", JSONObject().apply {
            // Every map entry is written as-is, but profileFromJson keeps only keys matching a
            // Difficulty.wireName with a score above zero. A stored 0, or an unknown key, is
            // therefore dropped on a round trip.
            profile.bestScores.forEach { (difficulty, score) -> put(difficulty, score) }
        })

    /**
     * Only playerId is required, so a profile object without it makes the enclosing decode return
     * null. The other fields fall back to false, 0 or the literals shown.
     */
    private fun profileFromJson(json: JSONObject): PlayerProfile = PlayerProfile(
        playerId = json.getString("playerId"),
        nickname = json.nullableString("nickname"),
        lkhAuthenticated = json.optBoolean("lkhAuthenticated"),
        accountType = json.optString("accountType", "guest"),
        ecosystemAccountUuid = json.nullableString("ecosystemAccountUuid"),
        customerId = if (json.isNull("customerId")) null else json.optInt("customerId"),
        bestScore = json.optInt("bestScore"),
        gemsBalance = json.optInt("gemsBalance"),
        gemsEligible = json.optBoolean("gemsEligible"),
        activeBlockSkin = json.optString("activeBlockSkin", "classic").ifBlank { "classic" },
        vipActive = json.optBoolean("vipActive"),
        vipUntil = json.nullableString("vipUntil"),
        vipChallenge = vipChallengeFromJson(json.optJSONObject("vipChallenge")),
        avatarUrl = json.nullableString("avatarUrl"),
        friendSearchVisible = json.optBoolean("friendSearchVisible", true),
        // Falls back to the "bestTimes" key when "bestScores" is absent
        bestScores = (json.optJSONObject("bestScores") ?: json.optJSONObject("bestTimes"))?.let { scores ->
            Difficulty.entries.mapNotNull { difficulty ->
                val score = scores.optInt(difficulty.wireName)
                // optInt yields 0 for a missing difficulty key, so this filter also skips
                // difficulties the JSON never mentioned.
                if (score > 0) difficulty.wireName to score else null
            }.toMap()
        } ?: emptyMap()
    )

    private fun vipChallengeToJson(progress: VipChallengeProgress): JSONObject = JSONObject()
        .put("month", progress.month)
        .put("games", progress.games)
        .put("gamesRequired", progress.gamesRequired)
        .put("lines", progress.lines)
        .put("linesRequired", progress.linesRequired)
        .put("level", progress.level)
        .put("levelRequired", progress.levelRequired)
        .put("days", progress.days)
        .put("daysRequired", progress.daysRequired)
        .put("rewardDays", progress.rewardDays)
        .put("completed", progress.completed)
        .put("claimed", progress.claimed)

    /**
     * Accepts null so a missing "vipChallenge" object still produces a full progress record. The
     * optInt default covers a key missing inside the object, and the elvis covers the object
     * itself being absent. For example, with no object at all, gamesRequired is 10, linesRequired
     * is 500 and rewardDays is 5.
     */
    private fun vipChallengeFromJson(json: JSONObject?): VipChallengeProgress =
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
            claimed = json?.optBoolean("claimed") ?: false
        )

    /**
     * A null avatarUrl becomes an explicit JSON null that entryFromJson reads back as null.
     */
    private fun entryToJson(entry: LeaderboardEntry): JSONObject = JSONObject()
        .put("rank", entry.rank)
        .put("nickname", entry.nickname)
        .put("score", entry.score)
        .put("vip", entry.vip)
        .put("avatarUrl", entry.avatarUrl ?: JSONObject.NULL)
        .put("difficulty", entry.difficulty)

    /**
     * rank, nickname and score are required. One entry missing any of them throws through
     * objectList and voids the entire ranking or social decode.
     */
    private fun entryFromJson(json: JSONObject): LeaderboardEntry = LeaderboardEntry(
        rank = json.getInt("rank"),
        nickname = json.getString("nickname"),
        score = json.getInt("score"),
        vip = json.optBoolean("vip"),
        avatarUrl = json.nullableString("avatarUrl"),
        difficulty = json.optString("difficulty", "expert")
    )

    /**
     * A null player is written as JSON null. optJSONObject in boardFromJson returns null for it,
     * restoring the null on read.
     */
    private fun boardToJson(board: RankingBoard): JSONObject = JSONObject()
        .put("entries", JSONArray().apply { board.entries.forEach { put(entryToJson(it)) } })
        .put("player", board.player?.let(::entryToJson) ?: JSONObject.NULL)
        .put("playerContext", JSONArray().apply { board.playerContext.forEach { put(entryToJson(it)) } })

    /**
     * Missing "entries" or "playerContext" arrays decode as empty lists rather than failing.
     */
    private fun boardFromJson(json: JSONObject): RankingBoard = RankingBoard(
        entries = json.objectList("entries", ::entryFromJson),
        player = json.optJSONObject("player")?.let(::entryFromJson),
        playerContext = json.objectList("playerContext", ::entryFromJson)
    )

    private fun rankingToJson(snapshot: RankingSnapshot): JSONObject = JSONObject()
        .put("month", snapshot.month)
        .put("allTime", boardToJson(snapshot.allTime))
        .put("monthly", boardToJson(snapshot.monthly))
        .put("profile", snapshot.profile?.let(::profileToJson) ?: JSONObject.NULL)

    /**
     * Both boards are required, so a snapshot missing either one decodes to null. The embedded
     * profile is optional and ends up null when absent or JSON null.
     */
    private fun rankingFromJson(json: JSONObject): RankingSnapshot = RankingSnapshot(
        month = json.optString("month"),
        allTime = boardFromJson(json.getJSONObject("allTime")),
        monthly = boardFromJson(json.getJSONObject("monthly")),
        profile = json.optJSONObject("profile")?.let(::profileFromJson)
    )

    private fun productToJson(product: ShopProduct): JSONObject = JSONObject()
        .put("code", product.code)
        .put("name", product.name)
        .put("description", product.description)
        .put("priceGems", product.priceGems)
        .put("kind", product.kind)
        .put("accent", product.accent)
        .put("owned", product.owned)
        .put("active", product.active)

    /**
     * code, name, description and kind must be present. A missing accent falls back to the colour
     * string shown.
     */
    private fun productFromJson(json: JSONObject): ShopProduct = ShopProduct(
        code = json.getString("code"),
        name = json.getString("name"),
        description = json.getString("description"),
        priceGems = json.optInt("priceGems"),
        kind = json.getString("kind"),
        accent = json.optString("accent", "#49F2D7"),
        owned = json.optBoolean("owned"),
        active = json.optBoolean("active")
    )

    private fun shopToJson(snapshot: ShopSnapshot): JSONObject = JSONObject()
        .put("products", JSONArray().apply { snapshot.products.forEach { put(productToJson(it)) } })
        .put("activeBlockSkin", snapshot.activeBlockSkin)
        .put("vipActive", snapshot.vipActive)
        .put("vipUntil", snapshot.vipUntil ?: JSONObject.NULL)
        .put("vipDaysRemaining", snapshot.vipDaysRemaining)
        .put("profile", profileToJson(snapshot.profile))

    /**
     * Unlike the ranking snapshot, the embedded profile here is required, so a shop JSON without
     * it decodes to null.
     */
    private fun shopFromJson(json: JSONObject): ShopSnapshot = ShopSnapshot(
        products = json.objectList("products", ::productFromJson),
        activeBlockSkin = json.optString("activeBlockSkin", "classic").ifBlank { "classic" },
        vipActive = json.optBoolean("vipActive"),
        vipUntil = json.nullableString("vipUntil"),
        vipDaysRemaining = json.optInt("vipDaysRemaining"),
        profile = profileFromJson(json.getJSONObject("profile"))
    )

    private fun socialPlayerToJson(player: SocialPlayer): JSONObject = JSONObject()
        .put("playerId", player.playerId)
        .put("nickname", player.nickname)
        .put("vip", player.vip)
        .put("avatarUrl", player.avatarUrl ?: JSONObject.NULL)
        .put("relationship", player.relationship ?: JSONObject.NULL)

    /**
     * playerId and nickname are required, while relationship and avatarUrl go through
     * nullableString.
     */
    private fun socialPlayerFromJson(json: JSONObject): SocialPlayer = SocialPlayer(
        playerId = json.getString("playerId"),
        nickname = json.getString("nickname"),
        vip = json.optBoolean("vip"),
        avatarUrl = json.nullableString("avatarUrl"),
        relationship = json.nullableString("relationship")
    )

    private fun socialToJson(snapshot: SocialSnapshot): JSONObject = JSONObject()
        .put("friendsMonthly", boardToJson(snapshot.friendsMonthly))
        .put("friendsAllTime", boardToJson(snapshot.friendsAllTime))
        .put("friendCount", snapshot.friendCount)
        .put("friendLimit", snapshot.friendLimit)
        .put("friends", JSONArray().apply { snapshot.friends.forEach { put(socialPlayerToJson(it)) } })
        .put("incoming", JSONArray().apply { snapshot.incoming.forEach { put(socialPlayerToJson(it)) } })
        .put("outgoing", JSONArray().apply { snapshot.outgoing.forEach { put(socialPlayerToJson(it)) } })

    /**
     * Both friend boards are required. A missing friendLimit reads as 100, while a missing
     * friendCount reads as 0.
     */
    private fun socialFromJson(json: JSONObject): SocialSnapshot = SocialSnapshot(
        friendsMonthly = boardFromJson(json.getJSONObject("friendsMonthly")),
        friendsAllTime = boardFromJson(json.getJSONObject("friendsAllTime")),
        friendCount = json.optInt("friendCount"),
        friendLimit = json.optInt("friendLimit", 100),
        friends = json.objectList("friends", ::socialPlayerFromJson),
        incoming = json.objectList("incoming", ::socialPlayerFromJson),
        outgoing = json.objectList("outgoing", ::socialPlayerFromJson)
    )

    /**
     * Reads a string that may be absent, explicit JSON null, blank, or the literal text "null",
     * and maps all of these to Kotlin null. This means a genuine value of "null" cannot survive a
     * round trip.
     */
    private fun JSONObject.nullableString(name: String): String? {
        val value = optString(name)
        return value.takeIf { !isNull(name) && it.isNotBlank() && it != "null" }
    }

    /**
     * Decodes an array of objects with the given parser, returning an empty list when the key is
     * missing or not an array.
     */
    private fun <T> JSONObject.objectList(name: String, parser: (JSONObject) -> T): List<T> {
        val array = optJSONArray(name) ?: return emptyList()
        // Elements that are not JSON objects are silently skipped, but an exception thrown by the
        // parser is not caught here; it propagates to decode, which returns null.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(parser) }
    }
}
