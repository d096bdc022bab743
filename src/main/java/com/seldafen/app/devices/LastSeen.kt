package com.seldafen.app.devices

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Per-device last-seen label. */
object LastSeen {
    /**
     * Format an epoch-day [day] relative to [today]:
     * today / yesterday, else the date rendered in [locale].
     */
    fun label(day: Long, today: LocalDate = LocalDate.now(ZoneOffset.UTC), locale: Locale = appLocale()): String {
        // Day boundaries follow [today], which defaults to the UTC date. For example, today at
        // epoch day 19000 and day 18999 give a diff of 1.
        val diff = today.toEpochDay() - day
        // A negative diff (a future day) or any gap over one day falls through to the dated label.
        return when (diff) {
            0L -> L10n.str(R.string.devices_list_lastSeenToday)
            1L -> L10n.str(R.string.devices_list_lastSeenYesterday)
            else -> {
                // Localized medium-style date.
                val f = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
                L10n.str(R.string.devices_list_lastSeenDay, LocalDate.ofEpochDay(day).format(f))
            }
        }
    }

    /** The app locale from the i18n strings, with Latin (`nu-latn`) digits. */
    private fun appLocale(): Locale =
        Locale.Builder().setLanguageTag(L10n.str(R.string.ui_locale)).setUnicodeLocaleKeyword("nu", "latn").build()
}
