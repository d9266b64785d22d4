package com.jalvetor.bizkaianetwork.Utils

import android.content.Context
import androidx.preference.PreferenceManager

object Language {

    /** Stores the chosen language ("es", "eu", "en", "fr"); LocaleHelper applies it. */
    fun setIdioma(idioma: String, context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("idioma", idioma).apply()
    }
}
