package com.seldafen.app.locations

import java.util.Locale

private const val REGIONAL_INDICATOR_BASE = 0x1F1E6 // regional 'A' (REGIONAL INDICATOR SYMBOL LETTER A, U+1F1E6)

private const val WHITE_FLAG = "\uD83C\uDFF3\uFE0F" // U+1F3F3 WAVING WHITE FLAG + U+FE0F VS16 emoji presentation

/**
 * ISO 3166-1 alpha-2 code to an emoji flag, case-insensitively. Anything that is not exactly
 * two ASCII letters falls back to the white flag.
 */
val String.countryFlag: String
    get() {
        val letters = uppercase(Locale.ROOT)
        // Locale.ROOT keeps 'i' as 'I'; under a Turkish locale it would become a dotted capital
        // and fail the A..Z check.
        if (letters.length != 2 || !letters.all { it in 'A'..'Z' }) return WHITE_FLAG
        // Regional Indicator Symbol Letter N = U+1F1E6 + (position of N in A..Z); a letter pair maps to its flag.
        val sb = StringBuilder()
        // For "DE", 'D' gives U+1F1E9 and 'E' gives U+1F1EA. appendCodePoint writes each as a
        // surrogate pair.
        for (c in letters) sb.appendCodePoint(REGIONAL_INDICATOR_BASE + (c - 'A'))
        return sb.toString()
    }
