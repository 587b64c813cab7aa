/*
 * Hosts the portal site in one WebView and ties it to a bottom navigation bar, two floating
 * buttons and the system bars. onCreate binds the layout to MainActivityViewModel, fills the view
 * model's callback lambdas with activity actions, then hands the WebView, progress bar and shared
 * preferences to FullscreenWebClient before the first load. URLs passed to gameBackMenu reach
 * checkNavigationPosition, which picks a navigation item and logs AppsFlyer events, using the view
 * model's login, register and deposit flags so each completion is logged after its start page.
 * Back presses look at the previous history entry to decide whether to show the bars, hide them or
 * return to the base URL. attachBaseContext fixes the font scale and locale before any resources
 * are read.
 */
package com.telletro.androidsmashapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.databinding.DataBindingUtil
import androidx.preference.PreferenceManager
import com.appsflyer.AppsFlyerLib
import com.github.clans.fab.FloatingActionMenu
import com.telletro.androidsmashapp.databinding.ActivityMainBinding
import com.telletro.androidsmashapp.viewModel.MainActivityViewModel
import com.telletro.androidsmashapp.webClient.FullscreenWebClient
import com.telletro.androidsmashapp.webClient.IWebViewJsToken
import com.telletro.androidsmashapp.webClient.WebViewJsToken
import java.util.HashMap
import java.util.Locale

/**
 * The activity itself is handed to WebViewJsToken in onCreate, together with the default shared
 * preferences.
 */
class MainActivity : AppCompatActivity(), IWebViewJsToken {
    /**
     * Portal root: the first page loaded, the target of both floating buttons and the back-press
     * fallback. onBackPressed matches it as a prefix, but checkNavigationPosition compares it for
     * equality, so the trailing slash matters there.
     */
    private val baseUrl = "https://m.portal.example/"
    /**
     * Scoped to this activity, so it outlives configuration changes; the lambdas assigned to it in
     * onCreate capture this activity instance.
     */
    private val viewModel: MainActivityViewModel by viewModels()
    private var btnMenu: FloatingActionMenu? = null
    private var previousTime = 0L
    private var currentTime = 0L

    /**
     * Built once in onCreate after the binding exists; it receives the same view model, WebView
     * and preferences the activity uses.
     */
    private var fullscreenWebClient: FullscreenWebClient? = null

    /**
     * Indonesian, as spoken in Indonesia (id-ID).
     */
    private val mCurrentLanguage = Locale("id", "ID")

    /**
     * Assigned in onCreate. onResume, onPause, onDestroy and the system bar helpers all read it,
     * so they rely on onCreate having run first.
     */
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only warns with a toast; setup and the first page load go ahead whether or not a network
        // is found.
        if (!isConnected()) {
            Toast.makeText(applicationContext, getString(R.string.network_error), Toast.LENGTH_LONG)
                .show()
        }
        // Inflates the layout through data binding and sets it as content; every later view lookup
        // goes through this binding.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        // Needed so LiveData bound in the layout updates the views while this activity is active.
        binding.lifecycleOwner = this
        binding.vm = viewModel
        // A null tint list keeps each menu icon's own colors instead of tinting them by selection
        // state.
        binding.navigation.itemIconTintList = null

        binding.fab.setOnClickListener {
            goHome()
        }

        binding.fabBackHome.setOnClickListener {
            goHome()
        }

        binding.navigation.setOnItemSelectedListener {
            when (it.itemId) {
                R.id.live_chat_web -> {
                    // Runs a function defined by the loaded page through a javascript: URL instead
                    // of leaving the page.
                    goUrl("javascript:live_chat_3rd_party()")
                    true
                }
                else -> {
                    // Returning false tells the navigation bar not to mark the item as selected.
                    false
                }
            }
        }

        // The when has only an else branch, so every URL passed in goes to
        // checkNavigationPosition.
        viewModel.gameBackMenu = {
            when {
                //re-calculate position the navigation when pop the game.
                else -> {
                    checkNavigationPosition(it)
                }
            }
        }

        // hideBack and showBack let the view model toggle the system bars without holding a
        // reference to the window.
        viewModel.hideBack = {
            hideSystemUI()
        }

        viewModel.showBack = {
            showSystemUI()
        }

        // The argument is not used; the callback only selects the home item.
        viewModel.goUrl = {
            binding.navigation.selectedItemId = R.id.home_web
        }

        viewModel.openOutSideWeb = {
            goOutSideWebView(it)
        }

        // true hides the bottom navigation, false shows it.
        viewModel.isGaming.observe(this) {
            onGameChanged(it)
        }

        val webView = binding.webView
        val progressBar = binding.progressBar

        // The same preferences instance goes to both the JS token helper and the web client.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        val jsToken = WebViewJsToken(sharedPref, this)

        fullscreenWebClient =
            FullscreenWebClient(viewModel, webView, progressBar, jsToken, sharedPref)


        fullscreenWebClient!!.enableFullscreenNotification()
        
        // The first load goes through loadUrl so the cookie settings are in place before the
        // portal is requested.
        loadUrl(baseUrl)
    }

    override fun onResume() {
        super.onResume()
        // Restarts the WebView timers that onPause stops.
        binding.webView.resumeTimers()
        // Hidden on each resume; it stays hidden until isGaming next emits false through
        // onGameChanged.
        binding.navigation.visibility = View.GONE
        // The home floating button follows showHomeIcon: visible while true, gone otherwise.
        viewModel.showHomeIcon.observe(this) {
            when {
                it -> {
                    binding.fabBackHome.visibility = View.VISIBLE
                }
                else -> {
                    binding.fabBackHome.visibility = View.GONE
                }
            }
        }

        binding.webView.setOnTouchListener { _, event ->
            when (event.action) {
                else -> {

                }
            }
            // Returning false leaves the touch unconsumed, so the WebView still scrolls and
            // handles taps.
            false
        }
    }

    private fun onGameChanged(isGame: Boolean) {
        when {
            isGame -> {
                binding.navigation.visibility = View.GONE
            }
            else -> {
                binding.navigation.visibility = View.VISIBLE
            }
        }
    }

    override fun onBackPressed() {
        if (binding.webView.canGoBack()) {
            val backForwardList = binding.webView.copyBackForwardList()
            // Index 0 has no earlier entry, so in that case only the final goBack runs.
            if (backForwardList.currentIndex > 0) {
                val url = backForwardList.getItemAtIndex(backForwardList.currentIndex - 1)
                    .url
                when {
                    // The target is the entry the WebView is about to return to. Portal pages show
                    // the system bars and clear the navigation flag; any other page hides the bars
                    // and loads the portal root instead of going back.
                    url.startsWith(baseUrl) || url.startsWith("https://player.portal.example/") || url.startsWith(
                        "https://player.portal.example"
                    ) -> {
                        viewModel.setNavigation(false)
                        showSystemUI()
                    }
                    else -> {
                        viewModel.setNavigation(true)
                        hideSystemUI()
                        binding.webView.loadUrl(baseUrl)
                        return
                    }
                }

                when {
                    // Reached only for targets that already passed the portal prefix test above,
                    // so these match portal URLs containing the callback path or the payment
                    // strings.
                    url.contains("callback/browser/success") || url.startsWith("https://www.goldpays.in/") || url.startsWith(
                        "https://pay.merchant.example/inpays/payin/payment"
                    ) -> {
                        viewModel.setNavigation(false)
                        showSystemUI()
                        binding.webView.goBack()
                    }
                }

                when {
                    // Unlike the portal branch above, this keeps the navigation flag true while
                    // still showing the bars.
                    url.contains("https://www.partner.example/") -> {
                        viewModel.setNavigation(true)
                        showSystemUI()
                    }
                }

                when {
                    url.startsWith("https://player.portal.example/iframe/auth/login") -> {
                        // Sets the user agent before going back to the login page, so that page
                        // loads with this agent string.
                        binding.webView.settings.userAgentString = "Android"
                    }
                }
            }
            // Runs when there is history, unless the portal root was loaded above.
            binding.webView.goBack()
        } else {
            super.onBackPressed()
        }
    }


    private fun hideSystemUI() {
        // Enables sticky immersive mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets content draw under the bars so hiding them leaves no empty strip.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowInsetsControllerCompat(window, binding.root)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // Swiping an edge shows the bars briefly; they then hide again on their own.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Hide the nav bar and status bar
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    private fun showSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Restores the fitting that hideSystemUI turned off, so content sits between the bars
            // again.
            WindowCompat.setDecorFitsSystemWindows(window, true)
            WindowInsetsControllerCompat(window, binding.root).show(WindowInsetsCompat.Type.systemBars())
        } else {
            // Dropping HIDE_NAVIGATION brings the navigation bar back, while FULLSCREEN keeps the
            // status bar hidden; LIGHT_NAVIGATION_BAR asks for dark navigation icons.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }


    /**
     * Only the first matching branch runs, so order matters. Example: ".../iframe/auth/login" is
     * not the root and has no deposit or menu path, so it reaches the auth branch, sets the login
     * flag and logs the pre-login event; a later ".../player_center/menu" then logs login
     * completion, clears the flag and selects the menu item. Any URL containing "auth" stops at
     * that branch even if a later branch would also match it.
     */
    private fun checkNavigationPosition(url: String) {
        when {
            url == "https://player.portal.example/" -> {
                when {
                    viewModel.isLogin.value == true -> {
                        eventLoginComplete()
                        viewModel.setLoginEvent(false)
                    }
                }
                binding.navigation.selectedItemId = R.id.menu_web
            }
            url.contains("promotions.html") -> {
                binding.navigation.selectedItemId = R.id.promotions_web
            }

            // With the login flag set, this branch logs five events: three from
            // eventLoginComplete, then two from eventDeposit.
            url.contains("player_center2/deposit") -> {
                when {
                    viewModel.isLogin.value == true -> {
                        eventLoginComplete()
                        viewModel.setLoginEvent(false)
                    }
                }
                eventDeposit()
                binding.navigation.selectedItemId = R.id.deposit_web
            }

            url.contains("player_center/menu") -> {
                when {
                    viewModel.isLogin.value == true -> {
                        eventLoginComplete()
                        viewModel.setLoginEvent(false)
                    }
                }
                binding.navigation.selectedItemId = R.id.menu_web
            }

            url.contains("auth") -> {
                when {
                    url.contains("iframe/auth/login") -> {
                        viewModel.setLoginEvent(true)
                        eventLoginBefore()
                    }
                }
            }

            // Registration is tracked in two steps: this page sets the flag, and the dashboard
            // branch logs completion once and clears it.
            url.contains("player_center/iframe_register") -> {
                viewModel.setRegisterEvent(true)
                eventRegisterBefore()
            }

            url.contains("player_center/dashboard") -> {
                when {
                    viewModel.isRegister.value == true -> {
                        viewModel.setRegisterEvent(false)
                        eventRegisterComplete()
                    }
                }
            }

            url.contains("iframe_module/iframe_makeDeposit") -> {
                eventMakeDeposit()
            }

            url.contains("player_center/auto_payment") -> {
                when {
                    // Logs a successful return only once after a payment redirect, since the flag
                    // is cleared right after.
                    viewModel.isBackMakeDeposit.value == true -> {
                        eventBackMakeDepositSuccessful()
                        viewModel.setBackMakeDepositEvent(false)
                    }
                }
            }

            url.contains("redirect/payment") -> {
                when {
                    // Only an explicit false is turned into true; a flag whose value is still null
                    // is left unset.
                    viewModel.isBackMakeDeposit.value == false -> {
                        viewModel.setBackMakeDepositEvent(true)
                    }
                }
                eventMakeDeposit()
            }

            url.contains("player_center2/withdraw") -> {
                eventWithDraw()
            }
            url.contains("__OG_TARGET_DB=brl") -> {
                when {
                    viewModel.isLogin.value == true -> {
                        eventLoginComplete()
                        viewModel.setLoginEvent(false)
                    }
                }
                binding.navigation.selectedItemId = R.id.menu_web
            }
            url == baseUrl -> {
                when {
                    viewModel.isLogin.value == true -> {
                        eventLoginComplete()
                        viewModel.setLoginEvent(false)
                    }
                }
                binding.navigation.selectedItemId = R.id.home_web
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        // pauseTimers stops layout, parsing and JavaScript timers for every WebView in the
        // process, not just this one; onResume restarts them.
        binding.webView.pauseTimers()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds the layout before the WebView is destroyed.
        binding.unbind()
        binding.webView.destroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 matches the request made in isStoragePermissionGranted; an empty result, as from
        // a cancelled dialog, counts as denied.
        if (requestCode == 1 && (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(
                applicationContext,
                getString(R.string.permissions_activity),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun loadUrl(url: String) {
        val cookieManager = CookieManager.getInstance()
        // Reads the cookies stored for this URL and writes them back after cookies, including
        // third-party ones for this WebView, are accepted.
        val currentCookies = cookieManager.getCookie(url)
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true)
        cookieManager.setCookie(url, currentCookies)
        binding.webView.loadUrl(url)
    }

    private fun goHome() {
        // Loads directly, without the cookie step in loadUrl.
        binding.webView.loadUrl(baseUrl)
    }

    private fun goUrl(url: String) {
        binding.webView.loadUrl(url)
    }

    private fun goOutSideWebView(url: String) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        )
        // Hands the URL to any app that handles ACTION_VIEW; with no handler, nothing opens.
        try {
            ContextCompat.startActivity(this, intent, null)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Checks only the transport of the active network, not whether it reaches the internet; on API
     * 23 and up, a missing network or capabilities object returns false.
     */
    private fun isConnected(): Boolean {
        val connectivityManager =
            this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val connected: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val nw = connectivityManager.activeNetwork ?: return false
            val actNw = connectivityManager.getNetworkCapabilities(nw) ?: return false
            connected = when {
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true

                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true

                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            connected = when (connectivityManager.activeNetworkInfo?.type) {
                ConnectivityManager.TYPE_WIFI -> true
                ConnectivityManager.TYPE_MOBILE -> true
                ConnectivityManager.TYPE_ETHERNET -> true
                else -> false
            }
        }
        return connected
    }

    /**
     * Returns false while the request is pending; the user's answer arrives later in
     * onRequestPermissionsResult with request code 1. Below API 23 the permission is granted at
     * install, so it returns true.
     */
    private fun isStoragePermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                return true
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1
                )
                return false
            }
        } else {
            return true
        }
    }

    /**
     * Each event helper logs its own event and then a separate af_ad_click event whose
     * af_event_start value is "ad_click".
     */
    private fun eventLoginBefore() {
        AppsFlyerLib.getInstance().logEvent(this, "af_login_before", null)

        val map = HashMap<String, Any>()
        map["af_event_start"] = "ad_click"
        AppsFlyerLib.getInstance().logEvent(this, "af_ad_click", map)
    }

    private fun eventLoginComplete() {
        // Completion is reported twice, as af_login_complete and as af_login, before the ad click
        // event.
        AppsFlyerLib.getInstance().logEvent(this, "af_login_complete", null)

        AppsFlyerLib.getInstance().logEvent(this, "af_login", null)

        val map = HashMap<String, Any>()
        map["af_event_start"] = "ad_click"
        AppsFlyerLib.getInstance().logEvent(this, "af_ad_click", map)
    }

    private fun eventRegisterBefore() {
        val map = HashMap<String, Any>()
        // The af_event_start values "register1" and "register2" mark the start and completion
        // stages of registration.
        map["af_event_start"] = "register1"
        AppsFlyerLib.getInstance().logEvent(this, "af_register_before", map)

        val map2 = HashMap<String, Any>()
        map2["af_event_start"] = "ad_click"
        AppsFlyerLib.getInstance().logEvent(this, "af_ad_click", map2)
    }

    private fun eventRegisterComplete() {
        val map = HashMap<String, Any>()
        map["af_event_start"] = "register2"
        AppsFlyerLib.getInstance().logEvent(this, "af_register_complete", map)

        val map2 = HashMap<String, Any>()
        map2["af_event_start"] = "ad_click"
        AppsFlyerLib.getInstance().logEvent(this, "af_ad_click", map2)
    }

    private fun eventDeposit() {
        val map = HashMap<String, Any>()
        map["af_event_start"] = "deposit"
        AppsFlyerLib.getInstance().logEvent(this, "deposit", map)

        val map2 = HashMap<String, Any>()
        map2["af_event_start"] = "ad_click"
        AppsFlyerLib.getInstance().logEvent(this, "af_ad_click", map2)
    }

    private fun eventMakeDeposit() {
        val map = HashMap<String, Any>()
        map["af_event_start"] = "make_deposit"
        AppsFlyerLib.getInstance().logEvent(this, "make_deposit", map)

        val map2 = HashMap<String, Any>()
        map2["af_event_start"] = "ad_click"
        AppsFlyerLib.getInstance().logEvent(this, "af_ad_click", map2)
    }

    private fun eventBackMakeDepositSuccessful() {
        val map = HashMap<String, Any>()
        map["af_event_start"] = "back_make_deposit_successful"
        AppsFlyerLib.getInstance().logEvent(this, "back_make_deposit_successful", map)

        val map2 = HashMap<String, Any>()
        map2["af_event_start"] = "ad_click"
        AppsFlyerLib.getInstance().logEvent(this, "af_ad_click", map2)
    }

    private fun eventWithDraw() {
        val map = HashMap<String, Any>()
        map["af_event_start"] = "with_draw"
        AppsFlyerLib.getInstance().logEvent(this, "with_draw", map)

        val map2 = HashMap<String, Any>()
        map2["af_event_start"] = "ad_click"
        AppsFlyerLib.getInstance().logEvent(this, "af_ad_click", map2)
    }

    override fun attachBaseContext(base: Context) {
        val contextWithSystemFont = base.let { context ->
            val configuration = context.resources.configuration
            // A font scale of 1 keeps text at its default size whatever the device's text size
            // setting is.
            configuration.fontScale = 1f
            // The returned context reads resources with the changed configuration.
            context.createConfigurationContext(configuration)
        }

        // Wraps the font-fixed context with the fixed language, so strings resolve in that locale.
        val newContext = AFApplication.LanguageContextWrapper.wrap(contextWithSystemFont, mCurrentLanguage)
        super.attachBaseContext(newContext)
        // On API 19 through 25 the wrapped configuration is also applied as an override on the
        // activity.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.KITKAT..Build.VERSION_CODES.N_MR1) {
            applyOverrideConfiguration(newContext.resources.configuration)
        }
    }

    override fun token() {

    }
}
