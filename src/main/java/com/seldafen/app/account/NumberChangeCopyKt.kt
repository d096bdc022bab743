@file:JvmName("NumberChangeCopyKt")

package com.seldafen.app.account

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Formats an epoch-second moment as a medium localized date in the system zone, for user-facing copy. */
fun formatNoticeDate(epochSeconds: Long): String =
    DateTimeFormatter
        .ofLocalizedDate(FormatStyle.MEDIUM)
        .format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()))
