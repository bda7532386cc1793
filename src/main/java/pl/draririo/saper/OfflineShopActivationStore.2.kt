package pl.draririo.saper

/**
 * Null unless an owned board_theme product matches the code; an already active one returns the
 * same snapshot.
 */
fun activateOwnedBlockSkin(snapshot: ShopSnapshot, productCode: String): ShopSnapshot? {
    val selected = snapshot.products.firstOrNull { it.code == productCode && it.kind == "board_theme" && it.owned }
        ?: return null
    if (selected.active) return snapshot
    return snapshot.copy(
        products = snapshot.products.map {
            // Among board_theme products only the matching code stays active; other kinds are left
            // untouched.
            if (it.kind == "board_theme") it.copy(active = it.code == productCode) else it
        },
        activeCode = productCode,
        profile = snapshot.profile.copy(activeBlockSkin = productCode)
    )
}
