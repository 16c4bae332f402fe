package net.mirerel.tracker

import android.webkit.CookieManager

/** Hands the API session to the WebView: the tracker's pages read it from the session cookie. */
class SessionManager {

    fun applySessionCookie(token: String) {
        val cookies = CookieManager.getInstance()
        cookies.setCookie(TrackerConfig.BASE_URL, "${TrackerConfig.SESSION_COOKIE}=$token; Path=/")
        cookies.flush()
    }

    /** An empty cookie of the same name that expires at once replaces the session cookie. */
    fun clearSessionCookie() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie(TrackerConfig.BASE_URL, "${TrackerConfig.SESSION_COOKIE}=; Path=/; Max-Age=0")
        cookies.flush()
    }
}
