/*
 * Bundles all-time and monthly boards with a month label and an optional profile.
 */
package pl.draririo.saper

data class RankingSnapshot(
    val month: String,
    val allTime: RankingBoard,
    val monthly: RankingBoard,
    val profile: PlayerProfile?
)
