package pl.draririo.saper

/**
 * relationship is "accepted", "incoming", "outgoing" or null for none.
 */
data class SocialPlayer(
    val playerId: String,
    val nickname: String,
    val vip: Boolean,
    val avatarUrl: String?,
    val relationship: String?
)
