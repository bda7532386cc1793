/*
 * Leaderboard view with entries, an optional player entry and context entries that default to
 * empty.
 */
package pl.draririo.saper

data class RankingBoard(
    val entries: List<LeaderboardEntry>,
    val player: LeaderboardEntry?,
    val playerContext: List<LeaderboardEntry> = emptyList()
)
