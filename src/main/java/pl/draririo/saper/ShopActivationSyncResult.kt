package pl.draririo.saper

/**
 * snapshot is null when nothing was sent or the server refused; pending tells whether a theme
 * activation is still queued.
 */
data class ShopActivationSyncResult(val snapshot: ShopSnapshot?, val pending: Boolean)
