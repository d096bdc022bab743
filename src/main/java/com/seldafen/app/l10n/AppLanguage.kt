package com.seldafen.app.l10n

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.seldafen.app.R

/**
 * The app's language policy: explicit per-app language via the framework's `LocaleManager` from
 * API 33 and AndroidX `AppCompatDelegate` below, or the device locale when none is chosen.
 */
object AppLanguage {
    /** The selectable codes, English first. */
    val codes: List<String> = listOf(
        "en", "id", "de", "es", "fr", "pt", "tr", "uk", "ru", "ar", "fa"
    )

    /** The explicitly chosen language's base (pre-subtag) code; null when following the
     *  OS locale. `in` normalizes to `id`. */
    fun explicit(context: Context): String? {
        // An empty tag string means no per-app language is set, so null tells callers to follow
        // the device locale.
        val tags = if (Build.VERSION.SDK_INT >= 33) {
            (context.getSystemService(Context.LOCALE_SERVICE) as LocaleManager).applicationLocales.toLanguageTags()
        } else {
            AppCompatDelegate.getApplicationLocales().toLanguageTags()
        }
        if (tags.isEmpty()) return null
        // Only the text before the first '-' is kept, so "pt-BR" gives "pt". Java can report
        // Indonesian under its legacy code "in", which is mapped to "id" to match [codes].
        return tags.substringBefore('-').let { if (it == "in") "id" else it }
    }

    /** Explicitly chosen language, or default-device behavior for null. */
    fun set(context: Context, code: String?) {
        // From API 33 AppCompatDelegate passes the choice to the framework only through an AppCompat
        // activity, and MainActivity is a FragmentActivity, so the framework's LocaleManager takes it.
        if (Build.VERSION.SDK_INT >= 33) {
            (context.getSystemService(Context.LOCALE_SERVICE) as LocaleManager).applicationLocales = LocaleList.forLanguageTags(code.orEmpty())
            return
        }
        // An empty locale list clears the per-app choice and returns to the device locale. A code
        // yields a one-entry list.
        AppCompatDelegate.setApplicationLocales(
            if (code == null) LocaleListCompat.getEmptyLocaleList()
            else LocaleListCompat.forLanguageTags(code),
        )
    }

    /** Locale identifier for date/number formatting, taken from the `ui_locale` string
     *  resource so it follows the app's language. */
    fun uiLocale(): String = L10n.str(R.string.ui_locale)

    /** Code to endonym (the language's own name for itself). */
    @StringRes
    fun endonym(code: String): Int = when (code) {
        "en" -> R.string.language_endonym_en
        "id" -> R.string.language_endonym_id
        "de" -> R.string.language_endonym_de
        "es" -> R.string.language_endonym_es
        "fr" -> R.string.language_endonym_fr
        "pt" -> R.string.language_endonym_pt
        "tr" -> R.string.language_endonym_tr
        "uk" -> R.string.language_endonym_uk
        "ru" -> R.string.language_endonym_ru
        "ar" -> R.string.language_endonym_ar
        "fa" -> R.string.language_endonym_fa
        else -> error("AppLanguage.endonym: unknown code \"$code\"")
    }
}
