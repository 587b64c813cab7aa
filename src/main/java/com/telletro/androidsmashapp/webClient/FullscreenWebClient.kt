package com.telletro.androidsmashapp.webClient

import android.content.SharedPreferences
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ProgressBar

import com.telletro.androidsmashapp.viewModel.MainActivityViewModel

class FullscreenWebClient(var viewModel: MainActivityViewModel,
                          var webView: WebView,
                          var progressBar: ProgressBar,
                          var webListener: WebViewJsToken,
                          val sharedPreferences: SharedPreferences
) {
    /**
     * Gives the activity's WebView the settings, the user agent and both clients that a new window
     * gets, and also file access and the "android" bridge.
     */
    fun enableFullscreenNotification() {
        // Each call builds a fresh chrome client. The CookieManager passed in is the process-wide
        // instance, so its cookies are shared by every WebView.
        FullscreenWebChromeClient(viewModel, webView, progressBar, CookieManager.getInstance(), webListener, sharedPreferences)
            .setUpWebView(webView)
    }
}
