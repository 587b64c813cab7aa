/*
 * Robolectric tests for the WebView clients and the "android" bridge on the activity's WebView:
 * URL routing and game state, outside links, per-page user agents, cookie wiping, progress, new
 * windows, certificate errors, token storage and analytics events. JUnit builds a new instance of
 * the class for every test, so each test gets freshly launched activity fields. The tests call the
 * client callbacks directly with hand-made requests. They read results from the view model, views,
 * shared preferences, the cookie store and Robolectric's shadows.
 */
package com.telletro.androidsmashapp

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import androidx.preference.PreferenceManager
import com.appsflyer.AppsFlyerLib
import com.telletro.androidsmashapp.webClient.FullscreenWebChromeClient
import com.telletro.androidsmashapp.webClient.FullscreenWebViewClient
import com.telletro.androidsmashapp.webClient.WebViewJsToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * User agent that the WebView keeps when no login page has set another. It is compared in full, so
 * it must match to the character.
 */
private const val DEFAULT_AGENT =
    "Mozilla/5.0 (Linux; Android 11; sdk_gphone_arm64 Build/RSR1.210722.003; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/96.0.4664.104 Mobile Safari/537.36"

/**
 * Main-frame GET request with a user gesture, no redirect and no headers. It feeds the
 * request-based shouldOverrideUrlLoading overload.
 */
private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class WebClientsTest {
    /**
     * Field initialisers run once per test, because JUnit makes a new instance each time, so no
     * state carries over between tests.
     */
    private val activity = launch().get()
    private val binding = activity.binding()
    private val webView = binding.webView
    private val viewModel = activity.viewModel()
    /**
     * Default shared preferences, where the bridge stores token and the cookie logic stores lang;
     * the tests read both back from here.
     */
    private val preferences = PreferenceManager.getDefaultSharedPreferences(activity)

    /**
     * Returns the client's own decision, where true means the client handled the URL instead of
     * the WebView.
     */
    private fun route(url: String): Boolean = webView.webViewClient.shouldOverrideUrlLoading(webView, request(url))

    @Test
    fun linksSetGameStateAndAreLoaded() {
        // A foreign page enters game state and hides the bar, and the client loads it itself. The
        // own host's lobby leaves game state and shows the bar, while the pay host counts as a
        // game.
        assertTrue(route("https://www.other.example/game"))
        assertEquals(true, viewModel.isGaming.value)
        assertEquals(View.GONE, binding.navigation.visibility)
        assertEquals("https://www.other.example/game", webView.lastLoadedUrl())

        route("https://m.appsite.example/lobby")
        assertEquals(false, viewModel.isGaming.value)
        assertEquals(View.VISIBLE, binding.navigation.visibility)

        route("https://www.goldpays.in/pay")
        assertEquals(true, viewModel.isGaming.value)
        assertEquals(View.GONE, binding.navigation.visibility)

        // mailto is handed to another app through an ACTION_VIEW intent and is never loaded, so
        // the last URL stays at the pay page.
        assertTrue(route("mailto:help@portal.example"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("mailto:help@portal.example", started.dataString)
        assertEquals("https://www.goldpays.in/pay", webView.lastLoadedUrl())
    }

    @Test
    fun outsideLinksWithNoAppToOpenThemDoNotCrash() {
        // checkActivities(true) makes startActivity throw when no app resolves the intent. Both
        // the client and openOutSideWeb must survive that and start nothing.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(route("mailto:help@portal.example"))
        viewModel.openOutSideWeb("https://www.other.example/")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun loginPagesGetTheirUserAgents() {
        // Both login pages and Google sign-in set their own agents. The next ordinary link must
        // bring back DEFAULT_AGENT, so each route resets the agent as well as setting it.
        route("https://player.appsite.example/iframe/auth/fb_login")
        assertTrue(webView.settings.userAgentString.contains("Android 2.2.1"))
        route("https://player.appsite.example/iframe/auth/login")
        assertEquals("Android", webView.settings.userAgentString)
        route("https://accounts.google.com/signin")
        assertEquals("Android", webView.settings.userAgentString)
        route("https://www.other.example/")
        assertEquals(DEFAULT_AGENT, webView.settings.userAgentString)
    }

    @Test
    fun cookiesAreWipedOnFirstRunAndOnGoogleMismatchOnly() {
        val cookies = CookieManager.getInstance()
        // The first routed URL wipes every cookie and records lang as "1" in preferences.
        cookies.setCookie("https://www.other.example/", "old=1")
        route("https://www.other.example/")
        assertNull(cookies.getCookie("https://www.other.example/"))
        assertEquals("1", preferences.getString("lang", ""))

        // Cookies of different shapes must survive later routing: one has '=' inside its value and
        // one has no value at all.
        cookies.setCookie("https://m.appsite.example/", "session=abc")
        cookies.setCookie("https://m.appsite.example/", "theme=dark")
        cookies.setCookie("https://m.appsite.example/", "pad=YWI=")
        cookies.setCookie("https://m.appsite.example/", "flag")
        route("https://m.appsite.example/home")
        route("https://www.other.example/")
        assertEquals(setOf("session=abc", "theme=dark", "pad=YWI=", "flag"), cookies.getCookie("https://m.appsite.example/").split("; ").toSet())

        // Google's CookieMismatch page is expected to wipe the cookies again.
        route("https://accounts.google.com/CookieMismatch")
        assertNull(cookies.getCookie("https://m.appsite.example/"))
    }

    @Test
    fun chromeClientFollowsProgressAndOpensWindowsLikeTheMainOne() {
        val chrome = webView.webChromeClient as FullscreenWebChromeClient
        webView.webViewClient.onPageStarted(webView, "https://m.appsite.example/", null)
        // A page start followed by progress 40 shows the bar at 40, and reaching 100 hides it.
        chrome.onProgressChanged(webView, 40)
        assertEquals(40, binding.progressBar.progress)
        assertEquals(View.VISIBLE, binding.progressBar.visibility)
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, binding.progressBar.visibility)

        // The transport travels inside the message and gets the new WebView. The window must get
        // both clients, JavaScript and the default agent, but no bridge and no file access.
        val transport = webView.WebViewTransport()
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val window = transport.webView!!
        assertNotSame(webView, window)
        assertTrue(window.webViewClient is FullscreenWebViewClient)
        assertTrue(window.webChromeClient is FullscreenWebChromeClient)
        assertTrue(window.settings.javaScriptEnabled)
        assertEquals(DEFAULT_AGENT, window.settings.userAgentString)
        assertNull(shadowOf(window).getJavascriptInterface("android"))
        assertFalse(window.settings.allowFileAccess)

        // A link inside the window loads there and leaves the main WebView on the home page.
        window.webViewClient.shouldOverrideUrlLoading(window, request("https://www.other.example/window"))
        assertEquals("https://www.other.example/window", window.lastLoadedUrl())
        assertEquals(PORTAL, webView.lastLoadedUrl())
    }

    @Test
    fun certificateErrorsAreCancelled() {
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        // The client must cancel on any certificate error, even with a null error.
        webView.webViewClient.onReceivedSslError(webView, handler, null)
        assertTrue(cancelled)
    }

    @Test
    fun bridgeStoresTheToken() {
        val bridge = shadowOf(webView).getJavascriptInterface("android") as WebViewJsToken
        // The token is set to "abc" before each message, so each case shows its own effect. An
        // empty token, text that is not JSON and null all leave "" stored.
        for (message in listOf("""{"data":{"token":""}}""", "not json", null)) {
            bridge.postMessage("""{"data":{"token":"abc"}}""")
            assertEquals("abc", preferences.getString("token", null))
            bridge.postMessage(message)
            assertEquals("", preferences.getString("token", null))
        }
    }

    @Test
    fun finishedPagesLogTheFlowsEvents() {
        // Debug logging makes the SDK write each event to logcat, which ShadowLog captures.
        AppsFlyerLib.getInstance().setDebugLog(true)
        val client = webView.webViewClient

        client.onPageFinished(webView, "https://player.appsite.example/iframe/auth/login")
        assertEquals(true, viewModel.isLogin.value)
        client.onPageFinished(webView, "https://player.appsite.example/player_center/menu")
        assertEquals(false, viewModel.isLogin.value)
        client.onPageFinished(webView, "https://player.appsite.example/player_center2/deposit")
        client.onPageFinished(webView, "https://player.appsite.example/player_center2/withdraw")

        // The SDK logs each event that it sends from its own threads, shortly after the call.
        for (event in listOf("af_login_before", "af_login_complete", "deposit", "with_draw")) {
            // Polls every 100 ms for up to 20 s per event, because the events arrive
            // asynchronously.
            val deadline = System.currentTimeMillis() + 20_000
            while (ShadowLog.getLogs().none { it.tag.startsWith("AppsFlyer_") && it.msg.endsWith("sendTrackingWithEvent: $event") }) {
                assertTrue("AppsFlyer event $event not sent", System.currentTimeMillis() < deadline)
                Thread.sleep(100)
            }
        }
    }
}
