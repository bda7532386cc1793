package pl.draririo.saper

/**
 * activeBlockSkin holds the code of the active board theme.
 */
data class ShopSnapshot(
    val products: List<ShopProduct>,
    val activeBlockSkin: String,
    val vipActive: Boolean,
    val vipUntil: String?,
    val vipDaysRemaining: Int,
    val profile: PlayerProfile
)
