/*
 * Drives a WebView's navigation, cookies and the view model's home, back and navigation controls.
 * When a page starts, it shows the progress bar and picks the home icon from the URL's host. Each
 * intercepted navigation sets the controls and a user agent, and prepares cookies in the shared
 * CookieManager before loading the URL itself. A "lang" entry in SharedPreferences marks that the
 * one-time cookie wipe has run. When a page finishes, cookies are persisted and the URL goes to
 * the view model for its menu.
 */
package com.telletro.androidsmashapp.webClient

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.telletro.androidsmashapp.viewModel.MainActivityViewModel

import java.net.URL

class FullscreenWebViewClient(var viewModel: MainActivityViewModel,
                               var webView: WebView, var progressBar: ProgressBar,
                               private val cookieManager: CookieManager,
                               val sharedPreferences: SharedPreferences
) : WebViewClient() {
    /**
     * Any SSL error cancels the load, so a page with a certificate problem is never shown.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        progressBar.visibility = View.VISIBLE
        try {
            // A null or malformed URL throws here and is caught below, leaving the home icon as it
            // was.
            val host = URL(url).host
            if (host == "m.appsite.example" || host == "player.appsite.example") {
                viewModel.setShowHomeIcon(false)
                if (url != null) {
                    if(url.contains("maintain"))
                        viewModel.setShowHomeIcon(true)
                }
            } else {
                viewModel.setShowHomeIcon(true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
        return super.shouldOverrideKeyEvent(view, event)
    }
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Returns true whenever the request has a URL, because the URL is either handed to another app
     * or loaded by webView itself; only a null request or URL falls through to the default.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request != null) {
            if (request.url != null) {
                progressBar.visibility = View.VISIBLE

                // This default user agent replaces any override set further down for the previous
                // navigation.
                webView.settings.userAgentString = "Mozilla/5.0 (Linux; Android 11; sdk_gphone_arm64 Build/RSR1.210722.003; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/96.0.4664.104 Mobile Safari/537.36"

                var url = request.url.toString()
                // Secure app-host pages turn navigation off and show back; plain-http player pages
                // and the listed payment prefixes turn navigation on and show back; any other URL
                // turns navigation on and hides back.
                if (url.startsWith("https://m.appsite.example/") ||
                    url.startsWith("https://player.appsite.example/")
                ) {
                    viewModel.setNavigation(false)

                    viewModel.showBack()
                }else if (url.startsWith("http://player.appsite.example/")|| url.startsWith("https://checkout.luxpag.com/")||
                    url.startsWith("https://h5.guaranapay.com/pg/third/")||
                    url.startsWith("https://ask.yesbanksltd.com/")||
                    url.startsWith("https://www.goldpays.in/")||
                    url.startsWith("https://www.wingovip.com/")||
                    url.startsWith("https://MERCHANT_ID.yvk.net/inpays/payin/payment/")||
                    url.startsWith("https://payment.paypals.in/paytmupi/")
                ) {
                    viewModel.setNavigation(true)

                    viewModel.showBack()
                } else if (url.contains("mailto:")) {
                    var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // Throws if view is null; with no app for the link, nothing opens.
                    try {
                        view!!.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                    // The mailto link is never loaded in the WebView, whether or not an app opened
                    // it.
                    return true
                }
                else {
                    viewModel.setNavigation(true)
                    viewModel.hideBack()
                }

                // On first run, start with a clean cookie store
                var lang = sharedPreferences.getString("lang", "")
                // Once "1" is stored, later navigations skip the wipe; commit writes it before
                // continuing.
                if(lang== ""||lang==null)
                {
                    cookieManager.removeAllCookies(null)
                    cookieManager.flush()
                    sharedPreferences.edit().putString("lang","1").commit()
                }
                // This is null when no cookie is stored for the URL.
                var cookie: String? = cookieManager.getCookie(url)

                cookieManager.setAcceptCookie(true)
                cookieManager.setAcceptThirdPartyCookies(webView, true)
                if (url.contains("https://m.appsite.example/")) {
                    if (cookie != null) {
                        if (url.contains("https://m.appsite.example/")) {
                            // Re-set every cookie that has a value, with its name trimmed
                            var cookies: List<String> = cookie.split(";")
                            for (entry in cookies) {
                                // The limit of 2 keeps "=" inside values, so " a=b=c" becomes name
                                // "a" and value "b=c". Entries with no "=" or an empty value are
                                // not re-set.
                                var nameAndValue = entry.split("=".toRegex(), 2)
                                if (nameAndValue.size > 1 && nameAndValue[1] != "")
                                    cookieManager.setCookie(
                                        url,
                                        "${nameAndValue[0].trim { it <= ' ' }}=${nameAndValue[1]};"
                                    );
                            }
                        }
                    }
                    cookieManager.getCookie(url)
                    cookieManager.setCookie(url, cookie)
                } else {
                    // Google's cookie-mismatch page clears the whole store before it loads.
                    if (url.contains("https://accounts.google.com/CookieMismatch")) {
                        cookieManager.removeAllCookies(null)
                        cookieManager.flush()
                    } else {
                        // The login pages below get their own user agent strings; these stay in
                        // webView.settings only until the next navigation resets them above.
                        if (url.startsWith("https://player.appsite.example/iframe/auth/fb_login")) {
                            webView.settings.userAgentString =
                                "Mozilla/5.0 (Linux; U; Android 2.2.1; en-us; Nexus One Build/FRG83) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1"
                        } else {
                            if (url.startsWith("https://player.appsite.example/iframe/auth/login")) {
                                webView.settings.userAgentString = "Android"
                            } else {
                                if (url.contains("https://accounts.google.com/")) {
                                    webView.settings.userAgentString = "Android"
                                } else {
                                    // Any other URL gets the cookie string read earlier written
                                    // back for it.
                                    cookieManager.setCookie(url, cookie)
                                }
                            }
                        }
                    }
                }
                // The URL is loaded here, so the WebView's own navigation is cancelled.
                webView.loadUrl(url)
                return true
            }
        }
        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Persists cookies; before Lollipop the older CookieSyncManager does the syncing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }
        if (url != null) viewModel.gameBackMenu(url)
    }
}
