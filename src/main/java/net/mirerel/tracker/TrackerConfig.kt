package net.mirerel.tracker

object TrackerConfig {
    /** The system property tracker.baseUrl points the app at another server, such as a local stand-in. */
    val BASE_URL: String get() = System.getProperty("tracker.baseUrl") ?: "https://tracker1.example"
    const val SESSION_API_PATH = "/api/web/session"
    const val PUSH_REGISTER_PATH = "/api/push/register"
    const val LOGIN_PATH = "/login"
    const val MAP_PATH = "/map"
    const val DASHBOARD_PATH = "/dashboard"
    const val ADMINDASHBOARD_PATH = "/admindashboard"
    const val SESSION_COOKIE = "tracker_web_session"
    /**
     * Every path starts with '/' and BASE_URL has no trailing slash, so joining them gives one
     * slash.
     */
    const val APP_METADATA_PATH = "/TrackerControl.json"
}
