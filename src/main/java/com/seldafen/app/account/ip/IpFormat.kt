package com.seldafen.app.account.ip

import java.text.DateFormat
import java.util.Date
import java.util.Locale

// Localized medium date of an epoch-seconds instant, in the device time zone.
internal fun ipDate(epochSeconds: Long, locale: Locale = Locale.getDefault()): String =
    DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(epochSeconds * 1000))
