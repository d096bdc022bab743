package com.seldafen.app.locations

/**
 * Timing and indicator rules for refreshing the location catalog.
 */
object CatalogRefreshPolicy {
    /** Periodic refresh cadence. */
    const val PERIODIC_INTERVAL_SECONDS: Long = 30 * 60

    /** Age after which a resume triggers a refresh. */
    const val STALE_AFTER_SECONDS: Long = 15 * 60

    /**
     * True when the catalog should refresh on resume: there was no prior successful refresh,
     * or the last one is older than [STALE_AFTER_SECONDS].
     */
    fun shouldRefreshOnResume(lastSuccessEpochSeconds: Long?, nowEpochSeconds: Long): Boolean {
        // No earlier successful refresh always triggers one.
        val last = lastSuccessEpochSeconds ?: return true
        // The comparison is strict: with 900 s staleness, exactly 900 s old does not refresh and
        // 901 s does. A clock set back gives a negative age and no refresh.
        return nowEpochSeconds - last > STALE_AFTER_SECONDS
    }

    /**
     * A user-initiated refresh always shows the indicator; a background one only when there
     * are no rows to show.
     */
    fun showsIndicator(userInitiated: Boolean, hasRows: Boolean): Boolean =
        userInitiated || !hasRows

    /** Whether the location list shows its refresh indicator. [refreshesInFlight] counts any
     *  refresh; [userRefreshesInFlight] the user-initiated ones, which decide via [showsIndicator]. */
    fun indicator(refreshesInFlight: Int, userRefreshesInFlight: Int, hasRows: Boolean): Boolean =
        refreshesInFlight > 0 && showsIndicator(userRefreshesInFlight > 0, hasRows)
}
