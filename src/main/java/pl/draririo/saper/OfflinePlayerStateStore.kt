/*
 * Keeps the last confirmed server state on the device: each snapshot type is encoded by
 * OfflinePlayerStateCodec, saved under its own preferences key with a timestamp, and decoded back
 * on load. saveSyncedScores folds the newest sync result into the stored profile and ranking,
 * while rankingWithLocalScore patches a ranking with a locally earned score.
 */
package pl.draririo.saper

import android.content.Context

/** Stores the last confirmed server state in shared preferences. */
class OfflinePlayerStateStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun saveProfile(profile: PlayerProfile) = save(PROFILE_KEY, OfflinePlayerStateCodec.encodeProfile(profile))
    fun loadProfile(): PlayerProfile? = OfflinePlayerStateCodec.decodeProfile(preferences.getString(PROFILE_KEY, null))

    fun saveRanking(snapshot: RankingSnapshot) = save(RANKING_KEY, OfflinePlayerStateCodec.encodeRanking(snapshot))
    fun loadRanking(): RankingSnapshot? = OfflinePlayerStateCodec.decodeRanking(preferences.getString(RANKING_KEY, null))

    fun saveShop(snapshot: ShopSnapshot) = save(SHOP_KEY, OfflinePlayerStateCodec.encodeShop(snapshot))
    fun loadShop(): ShopSnapshot? = OfflinePlayerStateCodec.decodeShop(preferences.getString(SHOP_KEY, null))

    fun saveSocial(snapshot: SocialSnapshot) = save(SOCIAL_KEY, OfflinePlayerStateCodec.encodeSocial(snapshot))
    fun loadSocial(): SocialSnapshot? = OfflinePlayerStateCodec.decodeSocial(preferences.getString(SOCIAL_KEY, null))

    fun saveSyncedScores(result: ScoreSyncResult) {
        // Only the last synced pair matters; with nothing synced, nothing is written.
        val latest = result.synced.lastOrNull()?.second ?: return
        saveProfile(latest.profile)
        val snapshot = loadRanking()
        // The month comes from the stored ranking, or is empty if none was saved yet.
        saveRanking(RankingSnapshot(snapshot?.month ?: "", latest.allTime, latest.monthly, latest.profile))
    }

    private fun save(key: String, value: String) {
        // commit() writes synchronously; a <key>_saved_at entry records each save time.
        preferences.edit().putString(key, value).putLong("${key}_saved_at", System.currentTimeMillis()).commit()
    }

    companion object {
        private const val PREFERENCES_NAME = "offline_player_state"
        private const val PROFILE_KEY = "profile"
        private const val RANKING_KEY = "ranking"
        private const val SHOP_KEY = "shop"
        private const val SOCIAL_KEY = "social"
    }
}

fun rankingWithLocalScore(
    snapshot: RankingSnapshot,
    profile: PlayerProfile,
    score: Int
): RankingSnapshot {
    // With no nickname the player cannot be matched, so only the profile changes.
    val nickname = profile.nickname ?: return snapshot.copy(profile = profile)
    return snapshot.copy(
        allTime = snapshot.allTime.updateWithLocalScore(
            nickname = nickname,
            profile = profile,
            score = score
        ),
        monthly = snapshot.monthly.updateWithLocalScore(
            nickname = nickname,
            profile = profile,
            score = score
        ),
        profile = profile
    )
}

private fun RankingBoard.updateWithLocalScore(
    nickname: String,
    profile: PlayerProfile,
    score: Int
): RankingBoard {
    // Prefers the board's player row, then a case-insensitive name match in entries, then in
    // playerContext.
    val existingEntry = player
        ?: entries.firstOrNull { it.nickname.equals(nickname, ignoreCase = true) }
        ?: playerContext.firstOrNull { it.nickname.equals(nickname, ignoreCase = true) }
    // Taking the maximum keeps a weaker local game from lowering a stored score; zero or less
    // leaves the board unchanged.
    val updatedScore = maxOf(score, existingEntry?.score ?: 0)
    if (updatedScore <= 0) return this
    // Both lists may name the same rival, so they are merged and de-duplicated by lowercased name.
    val others = (entries + playerContext)
        .filterNot { it.nickname.equals(nickname, ignoreCase = true) }
        .distinctBy { it.nickname.lowercase() }
    // Ties rank ahead: rivals at 900, 500 and 400 with a score of 500 give rank 3.
    val rank = others.count { it.score >= updatedScore } + 1
    val updatedPlayer = LeaderboardEntry(
        rank = rank,
        nickname = nickname,
        score = updatedScore,
        vip = profile.vipActive,
        avatarUrl = profile.avatarUrl
    )
    // The player joins entries only if the rank leaves no gap: with 5 other rows, rank 6 fits but
    // rank 8 does not.
    val mergedEntries = entries.filterNot { it.nickname.equals(nickname, ignoreCase = true) }
        .let { current -> if (updatedPlayer.rank <= current.size + 1) current + updatedPlayer else current }
        .sortedWith(compareBy<LeaderboardEntry> { it.rank }.thenByDescending { it.score })
    // playerContext always gets the updated row, even when entries leave it out.
    val mergedContext = playerContext
        .filterNot { it.nickname.equals(nickname, ignoreCase = true) }
        .plus(updatedPlayer)
        .sortedBy { it.rank }
    return copy(
        entries = mergedEntries,
        player = updatedPlayer,
        playerContext = mergedContext
    )
}
