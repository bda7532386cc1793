/*
 * Immutable snapshot of a player's account, scores, gems, skin and VIP state, where data-class
 * equality compares every field.
 */
package pl.draririo.saper

data class PlayerProfile(
    val playerId: String,
    val nickname: String?,
    val lkhAuthenticated: Boolean,
    val accountType: String,
    val ecosystemAccountUuid: String?,
    val customerId: Int?,
    val bestScore: Int,
    val gemsBalance: Int,
    val gemsEligible: Boolean,
    val activeBlockSkin: String,
    val vipActive: Boolean,
    val vipUntil: String?,
    val vipChallenge: VipChallengeProgress,
    val avatarUrl: String? = null,
    val friendSearchVisible: Boolean = true,
    val bestScores: Map<String, Int> = emptyMap()
)
