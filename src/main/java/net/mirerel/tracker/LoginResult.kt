package net.mirerel.tracker

/**
 * Outcomes of a tracker login attempt, distinguishing wrong credentials,
 * rate limiting, network errors and unexpected failures.
 */
sealed class LoginResult {
    data class Success(val sessionToken: String) : LoginResult()
    data class InvalidCredentials(val message: String) : LoginResult()
    /**
     * Null when no retry delay is known; otherwise the wait in seconds.
     */
    data class RateLimited(val retryAfterSeconds: Int?) : LoginResult()
    data class NetworkError(val message: String) : LoginResult()
    data class Unexpected(val message: String) : LoginResult()
}
