/*
 * Holds at most one pending shop product code in private preferences and tries to activate it on
 * the server when a token is available. Queueing a new code overwrites the earlier one.
 * activateOwnedBlockSkin applies a board theme choice to a local shop snapshot without the server.
 */
package pl.draririo.saper

import android.content.Context
import java.io.IOException

class OfflineShopActivationStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun queue(productCode: String) {
        preferences.edit().putString(PENDING_PRODUCT_KEY, productCode).commit()
    }

    fun pendingProductCode(): String? = preferences.getString(PENDING_PRODUCT_KEY, null)
        ?.takeIf { it.isNotBlank() }

    fun hasPending(): Boolean = pendingProductCode() != null

    /**
     * The code is cleared only if it is still the stored one, so a code queued during a sync
     * survives.
     */
    fun markSynced(productCode: String) {
        if (pendingProductCode() == productCode) {
            preferences.edit().remove(PENDING_PRODUCT_KEY).commit()
        }
    }

    fun sync(token: String?): ShopActivationSyncResult {
        val pendingProduct = pendingProductCode()
            ?: return ShopActivationSyncResult(snapshot = null, pending = false)
        if (token.isNullOrBlank()) {
            // Without a token the product stays queued and is reported as pending.
            return ShopActivationSyncResult(snapshot = null, pending = true)
        }
        return try {
            val snapshot = LeaderboardClient.activateShopProduct(token, pendingProduct)
            markSynced(pendingProduct)
            // After success, pending is true only if a different code was queued while the request
            // ran.
            ShopActivationSyncResult(snapshot = snapshot, pending = hasPending())
        } catch (error: LeaderboardException) {
            // A non-retryable rejection drops the product; a retryable one keeps it queued.
            if (!error.retryable) markSynced(pendingProduct)
            ShopActivationSyncResult(snapshot = null, pending = hasPending())
        } catch (_: IOException) {
            ShopActivationSyncResult(snapshot = null, pending = true)
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "offline_shop_activation"
        private const val PENDING_PRODUCT_KEY = "pending_board_theme"
    }
}

/**
 * Returns null unless the code names an owned board_theme product, and returns the snapshot
 * unchanged if that theme is already active. Otherwise exactly that theme becomes active among
 * board_theme products, with other kinds untouched; for example, with X active and Y owned,
 * choosing Y makes X inactive and Y active, and sets activeBlockSkin to Y in both the snapshot and
 * the profile.
 */
fun activateOwnedBlockSkin(snapshot: ShopSnapshot, productCode: String): ShopSnapshot? {
    val selected = snapshot.products.firstOrNull { it.code == productCode && it.kind == "board_theme" && it.owned }
        ?: return null
    if (selected.active) return snapshot
    return snapshot.copy(
        products = snapshot.products.map {
            if (it.kind == "board_theme") it.copy(active = it.code == productCode) else it
        },
        activeBlockSkin = productCode,
        profile = snapshot.profile.copy(activeBlockSkin = productCode)
    )
}
