/*
 * Receives JSON from page script, stores the parsed token in SharedPreferences under "token", and
 * notifies the listener when the token is non-empty.
 */
package com.telletro.androidsmashapp.webClient

import android.content.SharedPreferences
import android.webkit.JavascriptInterface

import com.google.gson.Gson
import com.telletro.androidsmashapp.base.BaseResponse

class WebViewJsToken(private val preferences: SharedPreferences, private val mListener: IWebViewJsToken) {

    /**
     * Page JavaScript can call this once the object is registered on a WebView.
     */
    @JavascriptInterface
    fun postMessage(data: String?) {
        try {
            // Bad JSON, null input or a missing token fails here and clears the stored token.
            val resp = Gson().fromJson(data, BaseResponse::class.java).data
            preferences.edit().putString("token", resp.token).commit()
            // An empty token is still stored, but the listener is not called.
            if (resp.token.isNotEmpty()) mListener.token()
        } catch (e: Exception) {
            e.printStackTrace()
            preferences.edit().putString("token", "").commit()
        }
    }
}
