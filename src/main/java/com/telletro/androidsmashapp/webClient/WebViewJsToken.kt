package com.telletro.androidsmashapp.webClient

import android.content.SharedPreferences
import android.webkit.JavascriptInterface

import com.google.gson.Gson
import com.telletro.androidsmashapp.base.BaseResponse

import org.json.JSONException

class WebViewJsToken(private val preferences: SharedPreferences, private val mListener: IWebViewJsToken) {

    /**
     * Exposed to page JavaScript, which runs on a background thread, so the listener is not called
     * on the UI thread.
     */
    @JavascriptInterface
    fun postMessage(data: String?) {
        try {
            // Gson reports bad JSON with its own exceptions, not JSONException, and null input
            // gives a null result, so those failures escape the catch.
            val resp = Gson().fromJson(data, BaseResponse::class.java).data
            preferences.edit().putString("token", resp.token).commit()
            if (resp.token.isNotEmpty()) mListener.token()
        } catch (e: JSONException) {
            e.printStackTrace()
            preferences.edit().putString("token", "").commit()
        }
    }
}
