package pl.draririo.saper

import android.content.Context

/** Stores the last confirmed server state in shared preferences. */
class OfflinePlayerStateStore(context: Context) {
    /**
     * Application context, so the store never retains a passed-in Activity.
     */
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
        // Only the last synced entry is kept; with nothing synced, stored state stays untouched.
        val latest = result.synced.lastOrNull()?.second ?: return
        saveProfile(latest.profile)
        val snapshot = loadRanking()
        // Reuses the stored month, or empty if no ranking was saved yet.
        saveRanking(RankingSnapshot(snapshot?.month ?: "", latest.allTime, latest.monthly, latest.profile))
    }

    private fun save(key: String, value: String) {
        // commit() writes synchronously and records a per-key save timestamp alongside the value.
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
