/*
 * One leaderboard row: rank, nickname, score, VIP flag, avatar and difficulty.
 */
package pl.draririo.saper

data class LeaderboardEntry(
    val rank: Int,
    val nickname: String,
    val score: Int,
    val vip: Boolean = false,
    val avatarUrl: String? = null,
    val difficulty: String = "expert"
)
