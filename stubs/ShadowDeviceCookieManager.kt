package com.telletro.androidsmashapp.stubs

import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Stand-in for the device's CookieManager under Robolectric, the app's host here; named in
 * robolectric.properties. Robolectric's own cookie store throws on setCookie(url, null), which
 * the app makes when a URL has no cookies; a device's WebView takes that and stores nothing, and
 * so does the store that this shadow hands out.
 */
@Implements(CookieManager::class)
class ShadowDeviceCookieManager {

    class DeviceCookieManager : RoboCookieManager() {
        override fun setCookie(url: String?, value: String?) {
            if (value != null) super.setCookie(url, value)
        }
    }

    companion object {
        private var cookieManager: CookieManager? = null

        @JvmStatic
        @Implementation
        fun getInstance(): CookieManager = cookieManager ?: DeviceCookieManager().also { cookieManager = it }

        @JvmStatic
        @Resetter
        fun reset() {
            cookieManager = null
        }
    }
}
