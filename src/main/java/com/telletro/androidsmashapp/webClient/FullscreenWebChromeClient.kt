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

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        val context: Context = view!!.context
        val mNewWebView = WebView(context)
        setUpWebView(mNewWebView)

        val transport = resultMsg!!.obj as WebView.WebViewTransport
        transport.webView = mNewWebView
        resultMsg.sendToTarget()
        return true
    }

    /**
     * Gives a WebView the settings, the user agent and its own pair of clients; only this client's
     * WebView gets file access and the "android" bridge, as a new window may hold any site.
     */
    fun setUpWebView(mNewWebView: WebView) {
        cookieManager.setAcceptThirdPartyCookies(mNewWebView, true)
        mNewWebView.webViewClient = FullscreenWebViewClient(viewModel, mNewWebView, progressBar, cookieManager, sharedPreferences)
        mNewWebView.webChromeClient = FullscreenWebChromeClient(viewModel, mNewWebView, progressBar, cookieManager, webListener, sharedPreferences)
        mNewWebView.settings.useWideViewPort = true
        mNewWebView.settings.loadWithOverviewMode = true
        mNewWebView.settings.javaScriptEnabled = true
        mNewWebView.settings.allowFileAccess = mNewWebView == webView
        mNewWebView.settings.databaseEnabled = true


        mNewWebView.settings.domStorageEnabled = true
        mNewWebView.settings.loadsImagesAutomatically = true
        mNewWebView.settings.builtInZoomControls = false

        mNewWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        mNewWebView.settings.setSupportMultipleWindows(true)
        if (mNewWebView == webView) mNewWebView.addJavascriptInterface(webListener, "android")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNewWebView.settings.safeBrowsingEnabled = false
        }
        mNewWebView.settings.userAgentString =
            "Mozilla/5.0 (Linux; Android 11; sdk_gphone_arm64 Build/RSR1.210722.003; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/96.0.4664.104 Mobile Safari/537.36"
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        super.onPermissionRequest(request)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progressBar.progress = newProgress
        if (newProgress == 100) {
            progressBar.visibility = View.GONE
        }
    }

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
