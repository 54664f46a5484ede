package com.talratra.android.core.locale

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Resolves and applies locales from the user's language preference.
 */
@Singleton
class LocaleManager @Inject constructor() {

    /** Locale tag for [preference], falling back to the system language. */
    fun currentLocaleTag(preference: String): String = when {
        preference == "zh" -> "zh-CN"
        preference == "en" -> "en-US"
        // Any preference other than "zh" or "en" follows the system language, and only a Chinese
        // system gets zh-CN.
        systemLocale().language.equals("zh", ignoreCase = true) -> "zh-CN"
        else -> "en-US"
    }

    /** Apply [preference] to the default [Locale] and the given [activity]. */
    fun applyLocale(activity: Activity, preference: String) {
        val locale = when {
            preference == "zh" -> Locale.SIMPLIFIED_CHINESE
            preference == "en" -> Locale.ENGLISH
            else -> systemLocale()
        }
        // Also sets the process-wide default, so later Locale.getDefault() calls return this
        // locale.
        Locale.setDefault(locale)
        // Starts from a copy of the current configuration so only the locale changes.
        val config = Configuration(activity.resources.configuration).apply {
            setLocale(locale)
        }
        @Suppress("DEPRECATION")
        activity.resources.updateConfiguration(config, activity.resources.displayMetrics)
    }

    /** The device's language; unlike Locale.getDefault(), applyLocale does not change it. */
    private fun systemLocale(): Locale = Resources.getSystem().configuration.locales[0]
}
