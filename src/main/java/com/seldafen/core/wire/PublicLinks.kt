package com.seldafen.core.wire

/**
 * Centralized public website URLs (marketing, support, legal).
 */
object PublicLinks {
    /** Marketing site root. */
    const val MARKETING = "https://site.example"

    /** Legal documents, one website page each. */
    const val TERMS = "https://site.example/legal/terms"
    /**
     * Const values are inlined into callers, so changes need those callers recompiled.
     */
    const val PRIVACY = "https://site.example/legal/privacy"

    /** Help center. */
    const val SUPPORT = "https://site.example/help"
}
