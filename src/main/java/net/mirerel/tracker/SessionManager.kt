package net.mirerel.tracker

import android.webkit.CookieManager

/** Hands the API session to the WebView: the tracker's pages read it from the session cookie. */
class SessionManager {

    fun applySessionCookie(token: String) {
        val cookies = CookieManager.getInstance()
        cookies.setCookie(TrackerConfig.BASE_URL, "${TrackerConfig.SESSION_COOKIE}=$token; Path=/")
        cookies.flush()
    }

    /** An expired cookie of the same name replaces the session cookie. */
    fun clearSessionCookie() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie(
            TrackerConfig.BASE_URL,
            "${TrackerConfig.SESSION_COOKIE}=; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT",
        )
        cookies.flush()
    }
}
