package pl.draririo.saper

fun rankingWithLocalScore(
    snapshot: RankingSnapshot,
    profile: PlayerProfile,
    score: Int
): RankingSnapshot {
    // Without a nickname the boards are left as they are; only the profile is replaced.
    val nickname = profile.nickname ?: return snapshot.copy(profile = profile)
    return snapshot.copy(
        allTime = snapshot.allTime.updateWithLocalScore(
            nickname = nickname,
            profile = profile,
            score = score
        ),
        monthly = snapshot.monthly.updateWithLocalScore(
            nickname = nickname,
            profile = profile,
            score = score
        ),
        profile = profile
    )
}

private fun RankingBoard.updateWithLocalScore(
    nickname: String,
    profile: PlayerProfile,
    score: Int
): RankingBoard {
    val existingEntry = player
        ?: entries.firstOrNull { it.nickname.equals(nickname, ignoreCase = true) }
        ?: playerContext.firstOrNull { it.nickname.equals(nickname, ignoreCase = true) }
    // The local score never lowers a stored best: 120 against an existing 150 keeps 150.
    val updatedScore = maxOf(score, existingEntry?.score ?: 0)
    // With no positive score the board is returned unchanged.
    if (updatedScore <= 0) return this
    val others = (entries + playerContext)
        .filterNot { it.nickname.equals(nickname, ignoreCase = true) }
        .distinctBy { it.nickname.lowercase() }
    // Ties rank the player below others: others at 300, 200 and 200 with a best of 200 give rank
    // 4.
    val rank = others.count { it.score >= updatedScore } + 1
    val updatedPlayer = LeaderboardEntry(
        rank = rank,
        nickname = nickname,
        score = updatedScore,
        vip = profile.vipActive,
        avatarUrl = profile.avatarUrl
    )
    // The player joins the top list only when its rank is at most one past the list's end; the
    // context always gets the player.
    val mergedEntries = entries.filterNot { it.nickname.equals(nickname, ignoreCase = true) }
        .let { current -> if (updatedPlayer.rank <= current.size + 1) current + updatedPlayer else current }
        .sortedWith(compareBy<LeaderboardEntry> { it.rank }.thenByDescending { it.score })
    val mergedContext = playerContext
        .filterNot { it.nickname.equals(nickname, ignoreCase = true) }
        .plus(updatedPlayer)
        .sortedBy { it.rank }
    return copy(
        entries = mergedEntries,
        player = updatedPlayer,
        playerContext = mergedContext
    )
}
