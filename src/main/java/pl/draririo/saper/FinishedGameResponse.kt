/*
 * Holds the updated profile, both rankings and any awards after a finished game.
 */
package pl.draririo.saper

data class FinishedGameResponse(
    val profile: PlayerProfile,
    val allTime: RankingBoard,
    val monthly: RankingBoard,
    val rewardAmount: Int,
    val vipDaysAwarded: Int,
    val score: Int,
)
