/*
 * Drives a progress bar from page-load progress and serves window.open requests by building a new
 * WebView, configuring it with setUpWebView and handing it back through the message's
 * WebViewTransport. Every configured view gets fresh clients that share this client's view model,
 * progress bar, cookie manager, bridge object and preferences, so popups update the same bar. The
 * permission, title and JavaScript dialog callbacks keep the platform's default handling.
 */
package com.telletro.androidsmashapp.webClient

import android.content.Context
import android.os.Build
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.content.SharedPreferences

import com.telletro.androidsmashapp.viewModel.MainActivityViewModel

class FullscreenWebChromeClient constructor(var viewModel: MainActivityViewModel,
                                            var webView: WebView,
                                            var progressBar: ProgressBar,
                                            var cookieManager: CookieManager,
                                            var webListener: WebViewJsToken,
                                            val sharedPreferences: SharedPreferences
) : WebChromeClient() {

    /**
     * A null view or resultMsg throws here because of the non-null assertions. Returning true
     * reports that a window was made; the new view is set on the transport and the message is sent
     * so WebView attaches it and loads the popup there. The view is not added to any layout in
     * this method.
     */
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        val context: Context = view!!.context
        val newWebView = WebView(context)
        setUpWebView(newWebView)

        val transport = resultMsg!!.obj as WebView.WebViewTransport
        transport.webView = newWebView
        resultMsg.sendToTarget()
        return true
    }

    /**
     * Gives a WebView the settings, the user agent and its own pair of clients; only this client's
     * WebView gets file access and the "android" bridge, as a new window may hold any site.
     */
    fun setUpWebView(view: WebView) {
        // The third-party cookie setting applies per WebView, so each new view has to opt in
        // separately.
        cookieManager.setAcceptThirdPartyCookies(view, true)
        // The new clients are bound to this view, so in the new chrome client webView is this
        // view. A window opened later from a popup is compared against the popup, not the first
        // view, and so gets no bridge.
        view.webViewClient = FullscreenWebViewClient(viewModel, view, progressBar, cookieManager, sharedPreferences)
        view.webChromeClient = FullscreenWebChromeClient(viewModel, view, progressBar, cookieManager, webListener, sharedPreferences)
        view.settings.useWideViewPort = true
        view.settings.loadWithOverviewMode = true
        view.settings.javaScriptEnabled = true
        // A view made in onCreateWindow never equals this client's webView, so it gets false here.
        view.settings.allowFileAccess = view == webView
        view.settings.databaseEnabled = true


        view.settings.domStorageEnabled = true
        view.settings.loadsImagesAutomatically = true
        view.settings.builtInZoomControls = false

        // Together these let page scripts open windows, which routes them to onCreateWindow.
        view.settings.javaScriptCanOpenWindowsAutomatically = true
        view.settings.setSupportMultipleWindows(true)
        if (view == webView) view.addJavascriptInterface(webListener, "android")
        // This setting exists only from API 26 onward, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.settings.safeBrowsingEnabled = false
        }
        // Every view configured here reports this fixed user agent instead of the default one.
        view.settings.userAgentString =
            "Mozilla/5.0 (Linux; Android 11; sdk_gphone_arm64 Build/RSR1.210722.003; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/96.0.4664.104 Mobile Safari/537.36"
    }

    /**
     * Defers to the default WebChromeClient behaviour.
     */
    override fun onPermissionRequest(request: PermissionRequest?) {
        super.onPermissionRequest(request)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
    }

    /**
     * Progress runs from 0 to 100. The bar is hidden at 100 and never shown again here, so later
     * loads in any view sharing it stay hidden unless other code resets its visibility.
     */
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressBar.progress = newProgress
        if (newProgress == 100) {
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Alerts, confirms and prompts use the default WebChromeClient handling.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        return super.onJsAlert(view, url, message, result)
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        return super.onJsConfirm(view, url, message, result)
    }

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, default_value: String?, result: JsPromptResult?): Boolean {
        return super.onJsPrompt(view, url, message, default_value, result)
    }
}
