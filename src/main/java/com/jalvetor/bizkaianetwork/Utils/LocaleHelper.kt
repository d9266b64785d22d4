/*
 * Builds a context whose resources use the stored language; it also changes the JVM default locale
 * for the whole process.
 */
package com.jalvetor.bizkaianetwork.Utils

import android.content.Context
import android.content.res.Configuration
import androidx.preference.PreferenceManager
import java.util.Locale

object LocaleHelper {

    /** Returns the context with the language of pref "idioma" (default "es"). */
    fun onAttach(context: Context): Context {
        val locale = Locale(PreferenceManager.getDefaultSharedPreferences(context).getString("idioma", "es")!!)
        // Makes code that formats with Locale.getDefault(), such as DateConversion without a
        // context, follow the same language.
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
