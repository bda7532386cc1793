package pl.draririo.saper

/**
 * The month's VIP challenge: each counter beside its target, the VIP days it grants, and whether it
 * is completed and its reward claimed.
 */
data class VipChallengeProgress(
    val month: String,
    val games: Int,
    val gamesRequired: Int,
    val lines: Int,
    val linesRequired: Int,
    val level: Int,
    val levelRequired: Int,
    val days: Int,
    val daysRequired: Int,
    val rewardDays: Int,
    val completed: Boolean,
    val claimed: Boolean
)
