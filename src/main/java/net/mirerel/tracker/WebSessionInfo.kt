/*
 * Holds the web session's username and role; hasNavChips is true only for the admin and user
 * roles, and isMapOnly only for maponly.
 */
package net.mirerel.tracker

data class WebSessionInfo(
    val username: String,
    val role: String,
    val isAdmin: Boolean,
) {
    fun hasNavChips(): Boolean = role == ROLE_ADMIN || role == ROLE_USER
    val isMapOnly: Boolean get() = role == ROLE_MAPONLY

    companion object {
        const val ROLE_ADMIN = "admin"
        const val ROLE_USER = "user"
        const val ROLE_MAPONLY = "maponly"
    }
}
