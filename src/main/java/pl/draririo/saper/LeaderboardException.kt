package pl.draririo.saper

import java.io.IOException

/**
 * Typed leaderboard/backend failures with a retry decision and an optional status code.
 */
class LeaderboardException(
    message: String,
    val retryable: Boolean = true,
    val statusCode: Int? = null
) : IOException(message)
