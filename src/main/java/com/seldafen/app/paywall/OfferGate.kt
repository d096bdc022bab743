/*
 * Declares five offer gate states as a plain enum without behavior.
 */
package com.seldafen.app.paywall

enum class OfferGate {
    OFFER,
    RESTORING,
    OWNED_ELSEWHERE,
    REFUSED,
    NONE,
}
