/*
 * Shows either a login panel or a WebView over the tracker site, choosing between them from a
 * session token. On a fresh start, bootstrapSession checks the stored token with the API. If that
 * fails, the user gets a biometric prompt that replays stored credentials, or the password form;
 * both routes end in performLogin. A ready session goes through onSessionReady, which sets the
 * role-based nav chips, asks for notification access so push can be registered, and loads a start
 * path through showWebPanel and loadWebPath. A notification tap carries an IMEI that becomes
 * live-mode map preferences, applied by the script injected when a map page finishes loading.
 */
package net.mirerel.tracker

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import net.mirerel.tracker.databinding.ActivityMainBinding
import net.mirerel.tracker.databinding.PanelLoginBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var loginBinding: PanelLoginBinding
    private lateinit var app: TrackerApp
    private lateinit var biometricGate: BiometricGate
    private lateinit var appUpdateHelper: AppUpdateHelper
    private val api = TrackerApiClient()

    /**
     * Null means no accepted session; push registration and the immediate map opening for a
     * notification both depend on it being set.
     */
    private var currentSessionToken: String? = null
    /**
     * Carries the role and chip flag; while null, chips stay hidden and the default start path is
     * the map.
     */
    private var sessionInfo: WebSessionInfo? = null
    /**
     * Last path passed to loadWebPath, kept across recreation through the saved state Bundle.
     */
    private var currentPath = TrackerConfig.MAP_PATH
    /**
     * Read once by onSessionReady to start on the map instead of the role's default page, then
     * reset.
     */
    private var openMapForNotification = false
    /**
     * Makes the next injectMapPageScripts build live-mode preferences instead of reading the saved
     * ones; it is cleared after that single injection.
     */
    private var forceLiveOnNextMapInject = false

    /**
     * Registered at field initialisation because activity result launchers must be registered
     * before the activity starts; a denial does nothing, a grant registers push with the current
     * token.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                currentSessionToken?.let { TrackerPushRegistrar.registerAfterLogin(this, it) }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        loginBinding = PanelLoginBinding.bind(binding.loginPanel.root)
        app = application as TrackerApp
        biometricGate = BiometricGate(this)
        appUpdateHelper = AppUpdateHelper(this)

        // Edge-to-edge lets content draw behind the system bars, so the root is padded by the bar
        // insets to keep both panels clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        setupLoginUi()
        setupWebUi()
        // This runs before the session is bootstrapped, so the notification flags are already set
        // when onSessionReady picks the start path. On recreation the intent was handled already.
        if (savedInstanceState == null) handleNotificationIntent(intent)
        appUpdateHelper.checkOnLaunch()

        // Recreation restores token, path and role from the Bundle without a network round trip.
        if (savedInstanceState != null) {
            currentSessionToken = savedInstanceState.getString(STATE_SESSION)
            currentPath = savedInstanceState.getString(STATE_PATH) ?: defaultStartPath()
            savedInstanceState.getString(STATE_ROLE)?.let { role ->
                sessionInfo = WebSessionInfo("", role, role == WebSessionInfo.ROLE_ADMIN)
            }
            if (currentSessionToken != null) {
                applyRoleNavUi()
                showWebPanel(currentPath)
            }
        } else {
            bootstrapSession()
        }
    }

    override fun onResume() {
        super.onResume()
        appUpdateHelper.onResumeAfterSettings()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, and the IMEI is handled at once because the web panel
        // may already be showing.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_SESSION, currentSessionToken)
        outState.putString(STATE_PATH, currentPath)
        // The role is saved only when session info exists, so a restore without it leaves
        // sessionInfo null and the chips hidden.
        sessionInfo?.let { outState.putString(STATE_ROLE, it.role) }
    }

    private fun setupLoginUi() {
        // On devices that cannot authenticate, the checkbox is disabled and unchecked, so a
        // password login there passes saveCredentials as false.
        loginBinding.biometricCheckbox.isEnabled = biometricGate.canAuthenticate()
        if (!loginBinding.biometricCheckbox.isEnabled) {
            loginBinding.biometricCheckbox.isChecked = false
        }
        updateBiometricButtons()

        loginBinding.signInButton.setOnClickListener { performPasswordLogin() }

        // The keyboard's Done action submits like the button; returning true consumes it, and any
        // other action falls through to default handling.
        loginBinding.passwordInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                performPasswordLogin()
                true
            } else {
                false
            }
        }

        loginBinding.biometricButton.setOnClickListener { startBiometricLogin() }
        loginBinding.usePasswordButton.setOnClickListener { showPasswordForm() }
    }

    private fun updateBiometricButtons() {
        // Both biometric buttons appear only when all three hold: biometrics enabled, credentials
        // saved, and the device able to authenticate.
        val show = app.credentialStore.biometricEnabled &&
            app.credentialStore.hasSavedCredentials() &&
            biometricGate.canAuthenticate()
        loginBinding.biometricButton.visibility = if (show) View.VISIBLE else View.GONE
        loginBinding.usePasswordButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Only reveals the form; the biometric buttons keep whatever visibility updateBiometricButtons
     * last gave them.
     */
    private fun showPasswordForm() {
        loginBinding.usernameLayout.visibility = View.VISIBLE
        loginBinding.passwordLayout.visibility = View.VISIBLE
        loginBinding.signInButton.visibility = View.VISIBLE
        loginBinding.biometricCheckbox.visibility =
            if (biometricGate.canAuthenticate()) View.VISIBLE else View.GONE
    }

    /**
     * Admin sessions start on the admin dashboard; non-admin or unknown sessions start on the map.
     */
    private fun defaultStartPath(): String =
        if (sessionInfo?.isAdmin == true) TrackerConfig.ADMINDASHBOARD_PATH else TrackerConfig.MAP_PATH

    /**
     * For example, with chips on and an admin role, the dashboard chip is hidden and the admin
     * dashboard chip shown, and the reverse for other roles; map and alerts show whenever chips
     * are on.
     */
    private fun applyRoleNavUi() {
        val hasChips = hasNavChips()
        val isAdmin = sessionInfo?.isAdmin == true

        binding.navChips.visibility = if (hasChips) View.VISIBLE else View.GONE
        binding.chipDashboard.visibility = if (hasChips && !isAdmin) View.VISIBLE else View.GONE
        binding.chipAdminDashboard.visibility = if (hasChips && isAdmin) View.VISIBLE else View.GONE
        binding.chipMap.visibility = if (hasChips) View.VISIBLE else View.GONE
        binding.chipAlerts.visibility = if (hasChips) View.VISIBLE else View.GONE
    }

    private fun setupWebUi() {
        binding.chipDashboard.setOnClickListener { loadWebPath(TrackerConfig.DASHBOARD_PATH) }
        binding.chipAdminDashboard.setOnClickListener { loadWebPath(TrackerConfig.ADMINDASHBOARD_PATH) }
        binding.chipMap.setOnClickListener { loadWebPath(TrackerConfig.MAP_PATH) }
        // Alerts opens a separate activity, so it changes neither currentPath nor the chips'
        // checked state.
        binding.chipAlerts.setOnClickListener {
            startActivity(Intent(this, NotificationSettingsActivity::class.java))
        }
        // Every page loaded in this WebView can reach the credential store's map preferences
        // through this bridge under the name TrackerAndroid.
        binding.webView.addJavascriptInterface(MapPreferencesBridge(app.credentialStore), "TrackerAndroid")

        with(binding.webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }

        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // A substring match on the whole URL, query included, ends the session; returning
                // true cancels that navigation.
                if (request.url.toString().contains(TrackerConfig.LOGIN_PATH)) {
                    handleSessionExpired()
                    return true
                }
                // Pages off the tracker host open in another app, when one can, so they never reach
                // the TrackerAndroid bridge.
                if (request.url.host != Uri.parse(TrackerConfig.BASE_URL).host) {
                    // runCatching absorbs the failure when no app can open the URL; the navigation
                    // is cancelled either way.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                    return true
                }
                // Returning false lets the WebView load every other tracker URL itself.
                return false
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (url == null) return
                // While chips are shown, the bridge's hideWebMapLinks script runs on every
                // finished page.
                if (hasNavChips()) {
                    binding.webView.evaluateJavascript(MapPreferencesBridge.hideWebMapLinks(), null)
                }
                // Runs after every load whose URL contains the map path, so preferences are
                // re-applied on each reload.
                if (url.contains(TrackerConfig.MAP_PATH)) {
                    injectMapPageScripts()
                }
            }
        }
    }

    private fun injectMapPageScripts() {
        // The forced branch builds live-mode preferences from lastSelectedImei and
        // lastSelectedDate with a null third field, ignoring whatever the saved preferences hold.
        val prefs = if (forceLiveOnNextMapInject) {
            SavedMapPreferences(
                app.credentialStore.lastSelectedImei,
                CredentialStore.MODE_LIVE,
                null,
                app.credentialStore.lastSelectedDate,
            )
        } else {
            app.credentialStore.savedMapPreferences()
        }
        val hasChips = hasNavChips()
        val isAdmin = sessionInfo?.isAdmin == true
        // The two chip booleans mirror applyRoleNavUi: dashboard chip for non-admins, admin
        // dashboard chip for admins.
        binding.webView.evaluateJavascript(
            MapPreferencesBridge.injectScript(
                prefs,
                hasChips && !isAdmin,
                hasChips && isAdmin,
                forceLiveOnNextMapInject,
            ),
            null,
        )
        // Reset here so only the first map load after a notification is forced live; later reloads
        // use saved preferences.
        forceLiveOnNextMapInject = false
    }

    private fun hasNavChips(): Boolean = sessionInfo?.hasNavChips() == true

    private fun handleNotificationIntent(intent: Intent?) {
        // A missing, empty or whitespace-only IMEI leaves the intent treated as an ordinary
        // launch.
        val imei = intent?.getStringExtra(NotificationHelper.EXTRA_IMEI)?.trim().orEmpty()
        if (imei.isEmpty()) return
        app.credentialStore.saveMapPreferences(
            SavedMapPreferences(
                imei,
                CredentialStore.MODE_LIVE,
                null,
                app.credentialStore.lastSelectedDate,
            ),
        )
        openMapForNotification = true
        forceLiveOnNextMapInject = true
        // When signed in with the web panel showing, the map opens now; otherwise the flags wait
        // for onSessionReady and the next map load.
        if (currentSessionToken != null && binding.webPanel.visibility == View.VISIBLE) {
            openMapWithPendingImei()
        }
    }

    private fun openMapWithPendingImei() {
        // Already on the map, the script is re-injected without reloading; otherwise the map loads
        // and onPageFinished injects with the forced flag.
        if (currentPath == TrackerConfig.MAP_PATH && binding.webView.url?.contains(TrackerConfig.MAP_PATH) == true) {
            injectMapPageScripts()
        } else {
            showWebPanel(TrackerConfig.MAP_PATH)
        }
    }

    private fun bootstrapSession() {
        val savedToken = app.credentialStore.sessionToken
        // A blank stored token skips the network and goes straight to the login choice.
        if (!savedToken.isNullOrBlank()) {
            lifecycleScope.launch {
                // A null result is treated as a rejected token: the stored session is cleared and
                // login is offered.
                sessionInfo = api.fetchSessionInfo(savedToken)
                if (sessionInfo != null) {
                    // The token becomes current only after the server returns session info, before
                    // onSessionReady uses it for push registration.
                    currentSessionToken = savedToken
                    onSessionReady()
                    return@launch
                }
                app.credentialStore.clearSession()
                offerBiometricOrLogin()
            }
        } else {
            offerBiometricOrLogin()
        }
    }

    private fun offerBiometricOrLogin() {
        // The biometric route hides the whole password form and prompts at once; the use-password
        // button brings the form back.
        if (app.credentialStore.biometricEnabled &&
            app.credentialStore.hasSavedCredentials() &&
            biometricGate.canAuthenticate()
        ) {
            loginBinding.usernameLayout.visibility = View.GONE
            loginBinding.passwordLayout.visibility = View.GONE
            loginBinding.signInButton.visibility = View.GONE
            loginBinding.biometricCheckbox.visibility = View.GONE
            updateBiometricButtons()
            showLoginPanel()
            startBiometricLogin()
        } else {
            showPasswordForm()
            prefillUsername()
            showLoginPanel()
        }
    }

    private fun prefillUsername() {
        app.credentialStore.username?.let { loginBinding.usernameInput.setText(it) }
    }

    private fun startBiometricLogin() {
        // Callbacks are success, error message and fall back to password; success replays stored
        // credentials with saveCredentials false, so stored credentials and the biometric flag
        // stay as they are.
        biometricGate.authenticate(
            {
                val username = app.credentialStore.username
                val password = app.credentialStore.password
                // Missing stored credentials fall back to the password form without an error
                // message.
                if (username.isNullOrBlank() || password.isNullOrBlank()) {
                    showPasswordForm()
                    return@authenticate
                }
                loginBinding.usernameInput.setText(username)
                loginBinding.passwordInput.setText(password)
                performLogin(username, password, saveCredentials = false)
            },
            { message -> showLoginError(message) },
            { showPasswordForm() },
        )
    }

    private fun performPasswordLogin() {
        val username = loginBinding.usernameInput.text?.toString().orEmpty()
        val password = loginBinding.passwordInput.text?.toString().orEmpty()
        // Blank input shows the generic login failure without any network call.
        if (username.isBlank() || password.isBlank()) {
            showLoginError(getString(R.string.login_failed))
            return
        }
        performLogin(username, password, saveCredentials = loginBinding.biometricCheckbox.isChecked)
    }

    private fun performLogin(username: String, password: String, saveCredentials: Boolean) {
        clearLoginError()
        setLoginBusy(true)

        lifecycleScope.launch {
            when (val result = api.login(username, password)) {
                is LoginResult.Success -> {
                    // Checked with biometrics available stores credentials and enables biometrics;
                    // checked without them stores credentials with biometrics off; unchecked while
                    // biometrics are off clears stored credentials; unchecked while on keeps them.
                    if (saveCredentials && biometricGate.canAuthenticate()) {
                        app.credentialStore.username = username
                        app.credentialStore.password = password
                        app.credentialStore.biometricEnabled = true
                    } else if (saveCredentials) {
                        app.credentialStore.username = username
                        app.credentialStore.password = password
                        app.credentialStore.biometricEnabled = false
                    } else if (!app.credentialStore.biometricEnabled) {
                        app.credentialStore.clearCredentials()
                    }
                    currentSessionToken = result.sessionToken
                    app.credentialStore.sessionToken = result.sessionToken
                    // The token is stored for the next bootstrapSession and applied as a cookie so
                    // WebView requests carry the session.
                    app.sessionManager.applySessionCookie(result.sessionToken)
                    // Unlike bootstrapSession, a null result here still continues to
                    // onSessionReady, which then hides the chips and starts on the map.
                    sessionInfo = api.fetchSessionInfo(result.sessionToken)
                    onSessionReady()
                }
                is LoginResult.InvalidCredentials ->
                    showLoginError(getString(R.string.login_failed))
                is LoginResult.RateLimited ->
                    showLoginError(getString(R.string.rate_limited))
                is LoginResult.NetworkError ->
                    showLoginError(getString(R.string.network_error))
                is LoginResult.Unexpected ->
                    showLoginError(result.message)
            }
            setLoginBusy(false)
        }
    }

    /**
     * Chips are set before loading so loadWebPath can mark the checked chip; the notification flag
     * is consumed here once.
     */
    private fun onSessionReady() {
        applyRoleNavUi()
        requestNotificationAccess()
        val startPath = if (openMapForNotification) {
            openMapForNotification = false
            TrackerConfig.MAP_PATH
        } else {
            defaultStartPath()
        }
        showWebPanel(startPath)
    }

    private fun requestNotificationAccess() {
        // From Android 13 notifications need the runtime POST_NOTIFICATIONS grant; older versions
        // register push directly, and registration only happens with a token.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                currentSessionToken?.let { TrackerPushRegistrar.registerAfterLogin(this, it) }
            } else {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            currentSessionToken?.let { TrackerPushRegistrar.registerAfterLogin(this, it) }
        }
    }

    private fun showWebPanel(path: String) {
        binding.loginPanel.root.visibility = View.GONE
        binding.webPanel.visibility = View.VISIBLE
        loadWebPath(path)
    }

    /**
     * currentPath is updated before loading; chip checked states change only while chips are
     * shown, and the path is appended to BASE_URL with no separator added.
     */
    private fun loadWebPath(path: String) {
        currentPath = path
        if (hasNavChips()) {
            binding.chipDashboard.isChecked = path == TrackerConfig.DASHBOARD_PATH
            binding.chipAdminDashboard.isChecked = path == TrackerConfig.ADMINDASHBOARD_PATH
            binding.chipMap.isChecked = path == TrackerConfig.MAP_PATH
        }
        binding.webView.loadUrl(TrackerConfig.BASE_URL + path)
    }

    /**
     * navChips is hidden here explicitly because applyRoleNavUi is not called on logout.
     */
    private fun showLoginPanel() {
        binding.webPanel.visibility = View.GONE
        binding.navChips.visibility = View.GONE
        binding.loginPanel.root.visibility = View.VISIBLE
        updateBiometricButtons()
    }

    /**
     * Clears the in-memory session, the stored session and the cookie, then shows the password
     * form rather than a biometric prompt, with the expiry message already set.
     */
    private fun handleSessionExpired() {
        currentSessionToken = null
        sessionInfo = null
        app.credentialStore.clearSession()
        app.sessionManager.clearSessionCookie()
        showLoginError(getString(R.string.session_expired))
        showPasswordForm()
        prefillUsername()
        showLoginPanel()
    }

    private fun setLoginBusy(busy: Boolean) {
        loginBinding.signInButton.isEnabled = !busy
        loginBinding.biometricButton.isEnabled = !busy
        loginBinding.signInButton.text = if (busy) {
            getString(R.string.signing_in)
        } else {
            getString(R.string.sign_in)
        }
    }

    /**
     * The message stays visible until clearLoginError runs at the start of the next performLogin.
     */
    private fun showLoginError(message: String) {
        loginBinding.loginError.text = message
        loginBinding.loginError.visibility = View.VISIBLE
    }

    private fun clearLoginError() {
        loginBinding.loginError.visibility = View.GONE
    }

    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate, so the two
     * must keep using the same constants.
     */
    companion object {
        private const val STATE_SESSION = "state_session"
        private const val STATE_ROLE = "state_role"
        private const val STATE_PATH = "state_path"
    }
}
