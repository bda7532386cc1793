package pl.draririo.saper

/**
 * kind is "board_theme" or "vip"; priceGems of 0 means free.
 */
data class ShopProduct(
    val code: String,
    val name: String,
    val description: String,
    val priceGems: Int,
    val kind: String,
    val accent: String,
    val owned: Boolean,
    val active: Boolean
)
