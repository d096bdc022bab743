package com.seldafen.app.assistant

import android.content.Context
import android.text.format.DateUtils
import android.text.format.Formatter
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.abs

/**
 * Pure formatting helpers for the assistant UI.
 */
object AskFormat {
    /**
     * Two days in seconds (172,800), because every time in this object is in epoch seconds.
     */
    private const val TWO_DAYS = 2 * 86_400L

    /**
     * A relative time ("5 minutes ago") within two days of [nowSec]; a
     * locale date otherwise.
     */
    fun whenText(context: Context, epochSec: Long, nowSec: Long): String =
        if (abs(epochSec - nowSec) < TWO_DAYS) {
            // DateUtils takes milliseconds, so the seconds are multiplied by 1000 here and in the
            // other DateUtils calls.
            DateUtils.getRelativeDateTimeString(
                context, epochSec * 1000, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0,
            ).toString()
        } else {
            dateText(context, epochSec)
        }

    /** Plain date with year. */
    fun dateText(context: Context, epochSec: Long): String =
        DateUtils.formatDateTime(
            context, epochSec * 1000,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR,
        )

    /** Short human-readable size, e.g. "848 MB". */
    fun bytes(context: Context, bytes: Long): String =
        Formatter.formatShortFileSize(context, bytes)

    /**
     * "14:52" (minutes:seconds) while less than an hour remains, the
     * absolute expiry time otherwise — computed from [nowSec] rather than
     * a timer.
     */
    fun countdown(context: Context, expiresAt: Long, nowSec: Long): String {
        // An expiry already past clamps to 0, so the text reads "0:00" and never goes negative.
        val left = (expiresAt - nowSec).coerceAtLeast(0)
        // Example: 892 seconds left gives 892 / 60 = 14 and 892 % 60 = 52, so "14:52".
        return if (left < 3_600) {
            "%d:%02d".format(left / 60, left % 60)
        } else {
            DateUtils.formatDateTime(
                context, expiresAt * 1000, DateUtils.FORMAT_SHOW_TIME,
            )
        }
    }

    /**
     * Format integer minor units into an amount in the given [locale].
     * The currency's fraction digits are used (two for unknown currencies)
     * and dropped entirely for whole amounts. Always Western (0–9) numerals.
     */
    fun minorAmount(amountMinor: Long, currencyCode: String, locale: Locale): String {
        // An unknown code throws and falls back to 2. The clamp covers currencies whose default
        // digit count is -1.
        val digits = runCatching {
            Currency.getInstance(currencyCode.uppercase()).defaultFractionDigits
        }.getOrDefault(2).coerceAtLeast(0)
        // Force Latin digits regardless of the locale's default numbering system.
        val latn = Locale.Builder().setLocale(locale)
            .setUnicodeLocaleKeyword("nu", "latn").build()
        // Example: 12345 minor units of USD (2 digits) becomes 123.45.
        val value = BigDecimal(amountMinor).movePointLeft(digits)
        // Whole amounts drop their decimals: 1200 gives 12.00, which strips to scale 0 and prints
        // "12".
        val frac = if (value.stripTrailingZeros().scale() > 0) digits else 0
        return NumberFormat.getNumberInstance(latn).apply {
            minimumFractionDigits = frac
            maximumFractionDigits = frac
        }.format(value)
    }
}
