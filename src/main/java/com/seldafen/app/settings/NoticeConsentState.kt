package com.seldafen.app.settings

/**
 * Where a push-notification consent stands, derived from facts read fresh
 * rather than from a latched boolean.
 */
enum class NoticeConsentState {
    /** Notifications can be posted. */
    ON,

    /** Not granted, not denied for good: asking is one tap away. */
    ASKABLE,

    /** Denied for good, or notifications are off for the whole app - only the
     * system settings screen can turn it back on. */
    BLOCKED_APP,

    /** The account-updates channel has been switched off. */
    BLOCKED_CHANNEL;
}
