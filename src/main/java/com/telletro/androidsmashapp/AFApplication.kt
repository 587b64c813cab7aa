/*
 * Application class that starts the AppsFlyer SDK with the dev key from resources when the process
 * starts. It also offers a factory that wraps a context in a copy of its configuration with a
 * chosen locale.
 */
package com.telletro.androidsmashapp

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import com.appsflyer.AppsFlyerLib
import java.util.Locale

class AFApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The dev key is the af_dev_key string resource.
        AppsFlyerLib.getInstance().init(getString(R.string.af_dev_key), null, this)
        AppsFlyerLib.getInstance().start(this)
    }

    class LanguageContextWrapper(base: Context) : ContextWrapper(base) {
        companion object {
            /**
             * Works on a copy of the configuration, so the passed context keeps its own locale.
             * The wrapper takes its resources from the new configuration context.
             */
            fun wrap(context: Context, locale: Locale): ContextWrapper {
                val configuration = Configuration(context.resources.configuration)
                configuration.setLocale(locale)
                return LanguageContextWrapper(context.createConfigurationContext(configuration))
            }
        }
    }
}
