/*
 * A rank plus a flag marking it beyond the visible ranking.
 */
package pl.draririo.saper

data class LiveRankProjection(
    val rank: Int,
    val beyondVisibleRanking: Boolean
)
