package pl.draririo.saper

/**
 * Friends' boards with the friend lists and the requests in both directions.
 */
data class SocialSnapshot(
    val friendsMonthly: RankingBoard,
    val friendsAllTime: RankingBoard,
    val friendCount: Int,
    val friendLimit: Int,
    val friends: List<SocialPlayer>,
    val incoming: List<SocialPlayer>,
    val outgoing: List<SocialPlayer>
)
