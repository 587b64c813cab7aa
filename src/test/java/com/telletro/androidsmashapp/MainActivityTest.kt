/*
 * Robolectric tests that start MainActivity the way a launcher does. They check its WebView setup,
 * startup toast, permission result, bottom navigation, floating buttons, back-key handling and
 * teardown. The top-level helpers launch the activity and reach its binding, its view model and
 * the WebView's last loaded URL, and WebClientsTest reuses them. Each test drives the activity
 * only through its callbacks, views and the shared MainActivityViewModel, then checks what
 * Robolectric's shadows recorded.
 */
package com.telletro.androidsmashapp

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.telletro.androidsmashapp.databinding.ActivityMainBinding
import com.telletro.androidsmashapp.viewModel.MainActivityViewModel
import com.telletro.androidsmashapp.webClient.FullscreenWebChromeClient
import com.telletro.androidsmashapp.webClient.FullscreenWebViewClient
import com.telletro.androidsmashapp.webClient.WebViewJsToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/**
 * Home page that the tests expect after startup, after either home button and after the back key
 * on a blank page. It is compared as an exact string, trailing slash included.
 */
const val PORTAL = "https://m.portal.example/"

/** Launches MainActivity from the launcher's intent, as a device's launcher does. */
fun launch(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // Throws if the manifest declares no launcher entry. The next line checks that this entry
    // resolves to MainActivity, so a test fails if the launcher would start another class.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    // setup() drives the activity through create, start and resume, so it comes back with its
    // first page already requested.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/**
 * The content frame's first child is the inflated layout root, and ActivityMainBinding's init
 * tagged it through setRootTag. getBinding reads that tag back, so it returns the activity's own
 * binding, not a new one.
 */
fun MainActivity.binding(): ActivityMainBinding =
    DataBindingUtil.getBinding(findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))!!

/**
 * ViewModelProvider keeps one view model per activity, so repeated calls return the same instance;
 * the first test compares it with the binding's vm.
 */
fun MainActivity.viewModel(): MainActivityViewModel =
    ViewModelProvider(this).get(MainActivityViewModel::class.java)

/**
 * Robolectric's shadow records the string last passed to loadUrl, javascript: URLs included, so
 * script calls show up here as well.
 */
fun WebView.lastLoadedUrl(): String? = shadowOf(this).lastLoadedUrl

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Checks on a single start that the manifest's application class is used and that no warning
     * toast appears while a network is present. It also checks that the binding, cookies,
     * JavaScript, both clients and the "android" bridge are in place.
     */
    @Test
    fun launcherStartsMainActivityThroughAFApplication() {
        val activity = launch().get()
        val binding = activity.binding()
        val webView = binding.webView

        assertTrue(activity.application is AFApplication)
        assertNull(ShadowToast.getLatestToast())
        assertSame(activity.viewModel(), binding.vm)
        assertEquals(PORTAL, webView.lastLoadedUrl())
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.webViewClient is FullscreenWebViewClient)
        assertTrue(webView.webChromeClient is FullscreenWebChromeClient)
        assertTrue(shadowOf(webView).getJavascriptInterface("android") is WebViewJsToken)
        val configuration = activity.resources.configuration
        // Robolectric's default configuration is en-US, so these expected values must come from
        // the activity itself.
        assertEquals(Locale("id", "ID"), configuration.locales[0])
        assertEquals(1f, configuration.fontScale)
        println("MainActivity started and loads ${webView.lastLoadedUrl()}")
    }

    @Test
    fun offlineStartWarnsAndStillLoads() {
        val connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the active network makes the connectivity check see no connection. The activity
        // is expected to warn with network_error and still load the home page.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        val activity = launch().get()

        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast())
        assertEquals(PORTAL, activity.binding().webView.lastLoadedUrl())
    }

    @Test
    fun deniedPermissionWithCodeOneShowsToast() {
        val activity = launch().get()
        val permission = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // With request code 1, a granted result must stay silent and only a denied one shows the
        // permissions_activity toast.
        activity.onRequestPermissionsResult(1, permission, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNull(ShadowToast.getLatestToast())

        activity.onRequestPermissionsResult(1, permission, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.permissions_activity), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bottomNavigationRunsLiveChatOnlyAndFollowsGameState() {
        val controller = launch()
        val activity = controller.get()
        val binding = activity.binding()

        // Choosing promotions leaves the last loaded URL at the home page, so it loads nothing
        // new. Live chat runs the page's own script through a javascript: URL.
        binding.navigation.selectedItemId = R.id.promotions_web
        assertEquals(PORTAL, binding.webView.lastLoadedUrl())
        binding.navigation.selectedItemId = R.id.live_chat_web
        assertEquals("javascript:live_chat_3rd_party()", binding.webView.lastLoadedUrl())

        // The bar starts hidden. setNavigation(true) keeps it hidden and false shows it, and the
        // test expects a pause and resume to hide it again.
        assertEquals(View.GONE, binding.navigation.visibility)
        activity.viewModel().setNavigation(true)
        assertEquals(View.GONE, binding.navigation.visibility)
        activity.viewModel().setNavigation(false)
        assertEquals(View.VISIBLE, binding.navigation.visibility)
        controller.pause().resume()
        assertEquals(View.GONE, binding.navigation.visibility)
    }

    @Test
    fun homeButtonsLoadPortalAndBackHomeShowsOffOwnHosts() {
        val activity = launch().get()
        val binding = activity.binding()
        val client = binding.webView.webViewClient

        // A partner page is loaded first so that each click visibly switches the last loaded URL
        // back to the home page.
        binding.webView.loadUrl("https://www.partner.example/")
        binding.fab.performClick()
        assertEquals(PORTAL, binding.webView.lastLoadedUrl())
        binding.webView.loadUrl("https://www.partner.example/")
        binding.fabBackHome.performClick()
        assertEquals(PORTAL, binding.webView.lastLoadedUrl())

        // onPageStarted is called directly on the client. The back-home button shows on a foreign
        // host and on the own site's maintain page, and hides on the own site's other pages.
        assertEquals(View.GONE, binding.fabBackHome.visibility)
        client.onPageStarted(binding.webView, "https://www.partner.example/", null)
        assertEquals(View.VISIBLE, binding.fabBackHome.visibility)
        client.onPageStarted(binding.webView, "https://m.appsite.example/home", null)
        assertEquals(View.GONE, binding.fabBackHome.visibility)
        client.onPageStarted(binding.webView, "https://m.appsite.example/maintain", null)
        assertEquals(View.VISIBLE, binding.fabBackHome.visibility)
    }

    @Test
    fun backKeyFollowsHistory() {
        val activity = launch().get()
        val webView = activity.binding().webView
        val viewModel = activity.viewModel()

        // History built here: other site, a home-host page, other site, with the last entry
        // current.
        shadowOf(webView).pushEntryToHistory("https://www.other.example/")
        shadowOf(webView).pushEntryToHistory("https://m.portal.example/b")
        shadowOf(webView).pushEntryToHistory("https://www.other.example/c")
        // During a game, back is expected to clear game state and step back once through goBack.
        viewModel.setNavigation(true)
        activity.onBackPressed()
        assertEquals(false, viewModel.isGaming.value)
        assertEquals(1, shadowOf(webView).goBackInvocations)

        // After about:blank, back is expected to set game state and load the home page without
        // calling goBack, so the count stays at 1.
        webView.loadUrl("about:blank")
        activity.onBackPressed()
        assertEquals(true, viewModel.isGaming.value)
        assertEquals(PORTAL, webView.lastLoadedUrl())
        assertEquals(1, shadowOf(webView).goBackInvocations)

        // With no history left, back is expected to finish the activity.
        webView.clearHistory()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backFromPaymentPageSkipsIt() {
        val activity = launch().get()
        val webView = activity.binding().webView

        // The middle entry is a payment callback page. Back from the page after it is expected to
        // call goBack twice, passing over the callback, and to clear game state.
        shadowOf(webView).pushEntryToHistory(PORTAL)
        shadowOf(webView).pushEntryToHistory("https://m.portal.example/callback/browser/success")
        shadowOf(webView).pushEntryToHistory("https://m.portal.example/done")
        activity.onBackPressed()

        assertEquals(2, shadowOf(webView).goBackInvocations)
        assertEquals(false, activity.viewModel().isGaming.value)
    }

    @Test
    fun destroyDestroysWebView() {
        val controller = launch()
        val webView = controller.get().binding().webView

        // Runs the lifecycle through to destroy, where the activity must destroy its WebView; the
        // shadow records that call.
        controller.pause().stop().destroy()

        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
