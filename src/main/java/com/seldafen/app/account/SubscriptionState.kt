package com.seldafen.app.account

/**
 * A subscription state with its wire value. A wire value that matches no
 * entry surfaces as [UNKNOWN].
 */
public enum class SubscriptionState(public val wireValue: String) {
    TRIAL("trial"),
    ACTIVE("active"),
    EXPIRING("expiring"),
    REFUNDED("refunded"),
    ENDED("ended"),
    RENEWING("renewing"),
    UNKNOWN("unknown"),
    ;

    public companion object {
        /**
         * Matching is exact and case-sensitive, so "Active" or " active" decodes to UNKNOWN.
         */
        public fun fromWire(raw: String): SubscriptionState =
            entries.firstOrNull { it.wireValue == raw } ?: UNKNOWN
    }
}
