package pl.draririo.saper

import java.util.Locale

/**
 * Only ranks 1 to 3 are paid. Null and any other rank give 0.
 */
fun monthlyPrizeForRank(rank: Int?): Int = when (rank) {
    1 -> 100
    2 -> 70
    3 -> 30
    else -> 0
}

fun projectMonthlyRank(
    board: RankingBoard,
    playerNickname: String,
    currentScore: Int,
): LiveRankProjection {
    val previousPlayer = board.player?.takeIf { it.nickname.equals(playerNickname, ignoreCase = true) }
    // A score that does not beat the stored best keeps the stored rank.
    if (previousPlayer != null && currentScore <= previousPlayer.score) {
        return LiveRankProjection(previousPlayer.rank, false)
    }

    val others = board.entries.filterNot { it.nickname.equals(playerNickname, ignoreCase = true) }
    // Ties count as ahead, so matching a score ranks below that entry.
    val ahead = others.count { it.score >= currentScore }
    val visibleLimit = others.size >= 50
    // The flag is true only when 50 or more other entries are listed and all of them are ahead.
    // The rank is then one past the list's end.
    return LiveRankProjection(ahead + 1, visibleLimit && ahead == others.size)
}

fun rankingEntriesWithPlayer(board: RankingBoard): List<LeaderboardEntry> {
    val allEntries = board.entries + board.playerContext + listOfNotNull(board.player)
    val seen = hashSetOf<Pair<Int, String>>()
    return allEntries
        .filter { entry -> seen.add(entry.rank to entry.nickname.lowercase(Locale.ROOT)) }
        .sortedBy { it.rank }
}

fun isPlayerRankingEntry(
    entry: LeaderboardEntry,
    player: LeaderboardEntry?,
): Boolean = player != null &&
    entry.rank == player.rank &&
    entry.nickname.equals(player.nickname, ignoreCase = true)

fun rankingVipBadgeLabel(entry: LeaderboardEntry): String? =
    if (entry.vip) "VIP" else null

fun centeredRankingScrollY(
    currentScrollY: Int,
    viewportTopOnScreen: Int,
    playerTopOnScreen: Int,
    viewportHeight: Int,
    playerRowHeight: Int,
): Int {
    val rowOffset = playerTopOnScreen - viewportTopOnScreen
    val targetOffset = (viewportHeight - playerRowHeight) / 2
    // With viewport 600, row 50, row 800 below the viewport top and scroll 100, the result is 100
    // + 800 - 275 = 625. The value is clamped at 0.
    return (currentScrollY + rowOffset - targetOffset).coerceAtLeast(0)
}

fun socialPlayerActionLabel(relationship: String?): String = when (relationship) {
    "accepted" -> "USUŃ"
    "outgoing" -> "ANULUJ"
    "incoming" -> "AKCEPTUJ"
    else -> "DODAJ"
}

fun vipRemainingLabel(daysRemaining: Int): String = when {
    daysRemaining <= 0 -> "VIP NIEAKTYWNY"
    daysRemaining == 1 -> "POZOSTAŁ 1 DZIEŃ"
    else -> "POZOSTAŁO $daysRemaining DNI"
}

fun vipChallengeMainLabel(progress: VipChallengeProgress): String =
    if (progress.claimed) {
        "ODEBRANE • ${progress.rewardDays} DNI VIP"
    } else {
        "WYGRANE ${minOf(progress.games, progress.gamesRequired)}/${progress.gamesRequired} • POLA ${minOf(progress.lines, progress.linesRequired)}/${progress.linesRequired}"
    }

fun vipChallengeDetailLabel(progress: VipChallengeProgress): String =
    if (progress.claimed) {
        "Nagroda została dopisana do Twojego okresu VIP."
    } else {
        "ŚREDNI+ ${minOf(progress.level, progress.levelRequired)}/${progress.levelRequired} • DNI GRY ${minOf(progress.days, progress.daysRequired)}/${progress.daysRequired}"
    }

fun shopPriceLabel(product: ShopProduct, vipDaysRemaining: Int): String = when {
    // A free product shows GRATIS even when owned.
    product.priceGems == 0 -> "GRATIS"
    product.kind == "vip" && product.owned -> vipRemainingLabel(vipDaysRemaining)
    product.kind == "board_theme" && product.owned -> "KUPIONY"
    else -> "${product.priceGems} GEM"
}

fun shopActionLabel(product: ShopProduct): String = when {
    product.active && product.priceGems == 0 -> "AKTYWNE"
    product.active -> "AKTYWNE"
    product.kind == "vip" && product.owned -> "PRZEDŁUŻ O 30 DNI • ${product.priceGems} GEM"
    product.kind == "vip" -> "KUP VIP NA 30 DNI • ${product.priceGems} GEM"
    product.owned -> "UŻYJ"
    else -> "KUP • ${product.priceGems} GEM"
}

/**
 * VIP always goes through purchase, even when owned, because buying it again extends it.
 */
fun shopActionRequiresPurchase(product: ShopProduct): Boolean =
    product.kind == "vip" || (!product.owned && product.priceGems > 0)
