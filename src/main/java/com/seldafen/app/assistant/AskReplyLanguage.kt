package com.seldafen.app.assistant

import android.text.TextUtils
import android.view.View
import androidx.compose.ui.unit.LayoutDirection
import java.util.Locale

/** The language a reply declares (`lang`), checked before it drives speech or layout. */
object AskReplyLanguage {
    /** A well-formed language tag for [lang]; null when it is absent, blank or names no language. */
    fun sanitized(lang: String?): String? {
        val tag = lang?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // forLanguageTag drops ill-formed parts; an empty language means nothing usable was left.
        val locale = Locale.forLanguageTag(tag)
        return locale.toLanguageTag().takeIf { locale.language.isNotEmpty() }
    }

    /** The layout direction of the reply's language; null when the language is unknown. */
    fun layoutDirection(lang: String?): LayoutDirection? {
        val tag = sanitized(lang) ?: return null
        return if (TextUtils.getLayoutDirectionFromLocale(Locale.forLanguageTag(tag)) == View.LAYOUT_DIRECTION_RTL) {
            LayoutDirection.Rtl
        } else {
            LayoutDirection.Ltr
        }
    }
}
