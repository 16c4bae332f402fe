/*
 * Keeps the web map's selections (tracker, mode, group, date) in native storage and puts them back
 * when the page loads. The page sends changes to the two JavaScript interface methods. Each method
 * turns blank strings into null and writes through credentialStore. injectScript produces a
 * JavaScript snippet for the app to run in the page. The snippet hides nav links, embeds the saved
 * preferences, and wires the map's select elements back to this bridge. It calls the bridge as
 * window.TrackerAndroid, so the methods are only reached when the bridge is exposed under that
 * name. If the controls or their options are not in the page yet, the snippet retries.
 */
package net.mirerel.tracker

import android.webkit.JavascriptInterface

import org.json.JSONObject

/** Bridges the web map UI with natively stored map preferences. */
class MapPreferencesBridge(private val credentialStore: CredentialStore) {

    /**
     * Called from the page's saveMapPrefs helper with a JSON string. All four fields are read and
     * saved together, so each call replaces the whole saved set.
     */
    @JavascriptInterface
    fun onMapPreferencesChanged(json: String) {
        // If the JSON is malformed or the save throws, the failure is swallowed and nothing is
        // stored.
        runCatching {
            val obj = JSONObject(json)
            // optString gives "" for a missing key, so absent and blank values both become null
            // here.
            val imei = obj.optString("imei").trim().takeIf { it.isNotEmpty() }
            // An empty mode is stored as MODE_LIVE rather than null, so saved mode is never blank.
            val mode = obj.optString("mode").trim().ifBlank { CredentialStore.MODE_LIVE }
            val group = obj.optString("group").trim().takeIf { it.isNotEmpty() }
            val date = obj.optString("date").trim().takeIf { it.isNotEmpty() }
            credentialStore.saveMapPreferences(
                SavedMapPreferences(
                    imei = imei,
                    mode = mode,
                    group = group,
                    date = date
                )
            )
        }
    }

    @JavascriptInterface
    fun onImeiChanged(imei: String) {
        // Whitespace-only input counts as "no tracker" and clears the stored IMEI.
        val normalized = imei.trim().takeIf { it.isNotEmpty() }
        credentialStore.lastSelectedImei = normalized
        // Choosing a real tracker drops the saved group, because a single tracker and a group are
        // alternative selections. Clearing the tracker leaves any group untouched.
        if (normalized != null) {
            credentialStore.lastSelectedGroup = null
        }
    }

    companion object {
        /**
         * The three flags are written into the script as literal true/false, so those branches are
         * fixed when the string is generated, not in the page.
         */
        fun injectScript(
            saved: SavedMapPreferences,
            hideDashboardNav: Boolean = false,
            hideAdminDashboardNav: Boolean = false,
            forceLive: Boolean = false
        ): String {
            // Nulls become "" so the embedded JSON always has string values. The script treats ""
            // as falsy, meaning "nothing saved".
            val imei = saved.imei ?: ""
            val mode = saved.mode.ifBlank { CredentialStore.MODE_LIVE }
            val group = saved.group ?: ""
            val date = saved.date ?: ""
            // The script only re-asserts mode, group, imei and date, so page code that reads them
            // keeps working. The _trackerAppHook flag stops listeners being added twice across
            // retries and repeated injections. applySavedState returns false when the saved group
            // or IMEI is not yet among the select's options, which triggers another attempt.
            // Retries run every 200 ms, up to 50 times, about 10 seconds after the first failure.
            // A group is applied only in live mode and wins over an IMEI. An unknown mode falls
            // back to 'live'. forceLive keeps the saved IMEI and date but forces live mode and no
            // group.
            return """
                (function() {
                  var nav = document.querySelector('.panel-nav');
                  if (nav) {
                    if (${if (hideDashboardNav) "true" else "false"}) {
                      var dash = nav.querySelector('a[href="/dashboard"]');
                      if (dash) dash.remove();
                    }
                    if (${if (hideAdminDashboardNav) "true" else "false"}) {
                      var adminDash = nav.querySelector('a[href="/admindashboard"]');
                      if (adminDash) adminDash.remove();
                    }
                    if (!nav.querySelector('a')) nav.style.display = 'none';
                  }
                  var pushBanner = document.getElementById('push-banner');
                  if (pushBanner) pushBanner.hidden = true;

                  var savedPrefs = ${JSONObject(
                mapOf(
                    "imei" to imei,
                    "mode" to mode,
                    "group" to group,
                    "date" to date
                )
            )};
                  if (${if (forceLive) "true" else "false"}) {
                    savedPrefs = Object.assign({}, savedPrefs, { mode: 'live', group: '' });
                  }

                  function saveMapPrefs() {
                    if (!window.TrackerAndroid || !window.TrackerAndroid.onMapPreferencesChanged) return;
                    window.TrackerAndroid.onMapPreferencesChanged(JSON.stringify({
                      imei: selectedIMEI || '',
                      mode: selectedMode || 'live',
                      group: selectedGroup || '',
                      date: selectedDate || ''
                    }));
                  }

                  function hookMapControls() {
                    var imeiSelect = document.getElementById('imei-select');
                    var modeSelect = document.getElementById('mode-select');
                    var groupSelect = document.getElementById('group-select');
                    var dateSelect = document.getElementById('date-select');
                    if (!imeiSelect || !modeSelect) return false;
                    if (!imeiSelect._trackerAppHook) {
                      imeiSelect._trackerAppHook = true;
                      imeiSelect.addEventListener('change', function(e) {
                        if (window.TrackerAndroid && window.TrackerAndroid.onImeiChanged) {
                          window.TrackerAndroid.onImeiChanged(e.target.value || '');
                        }
                        saveMapPrefs();
                      });
                    }
                    if (modeSelect && !modeSelect._trackerAppHook) {
                      modeSelect._trackerAppHook = true;
                      modeSelect.addEventListener('change', saveMapPrefs);
                    }
                    if (groupSelect && !groupSelect._trackerAppHook) {
                      groupSelect._trackerAppHook = true;
                      groupSelect.addEventListener('change', saveMapPrefs);
                    }
                    if (dateSelect && !dateSelect._trackerAppHook) {
                      dateSelect._trackerAppHook = true;
                      dateSelect.addEventListener('change', saveMapPrefs);
                    }
                    return true;
                  }

                  function applySavedState() {
                    var imeiSelect = document.getElementById('imei-select');
                    var modeSelect = document.getElementById('mode-select');
                    var groupSelect = document.getElementById('group-select');
                    var dateSelect = document.getElementById('date-select');
                    if (!imeiSelect || !modeSelect) return false;

                    var mode = savedPrefs.mode || 'live';
                    if (mode !== 'live' && mode !== 'today') mode = 'live';
                    selectedMode = mode;
                    modeSelect.value = mode;
                    if (typeof updateDateRowVisibility === 'function') updateDateRowVisibility();
                    if (typeof updateGroupRowVisibility === 'function') updateGroupRowVisibility();

                    var group = savedPrefs.group || '';
                    var imei = savedPrefs.imei || '';
                    if (mode === 'live' && group) {
                      if (!groupSelect || ![...groupSelect.options].some(function(o) { return o.value === group; })) {
                        return false;
                      }
                      selectedGroup = group;
                      groupSelect.value = group;
                      selectedIMEI = '';
                      imeiSelect.value = '';
                    } else if (imei) {
                      if (![...imeiSelect.options].some(function(o) { return o.value === imei; })) {
                        return false;
                      }
                      selectedIMEI = imei;
                      imeiSelect.value = imei;
                      selectedGroup = '';
                      if (groupSelect) groupSelect.value = '';
                    }

                    if (mode === 'today' && savedPrefs.date && dateSelect) {
                      selectedDate = savedPrefs.date;
                      dateSelect.value = savedPrefs.date;
                    }

                    if (typeof refresh === 'function') refresh();
                    return true;
                  }

                  function bootstrap() {
                    if (!hookMapControls()) return false;
                    return applySavedState();
                  }

                  if (!bootstrap()) {
                    var tries = 0;
                    var timer = setInterval(function() {
                      if (bootstrap() || ++tries >= 50) clearInterval(timer);
                    }, 200);
                  }
                })();
            """.trimIndent()
        }

        /**
         * Removes every link to /map in the three nav areas, for screens where the native map
         * replaces the web one.
         */
        fun hideWebMapLinks(): String = """
            (function() {
              document.querySelectorAll(
                '.topbar-nav a[href="/map"], .panel-nav a[href="/map"], .topbar-right a[href="/map"]'
              ).forEach(function(el) { el.remove(); });
            })();
        """.trimIndent()
    }
}
