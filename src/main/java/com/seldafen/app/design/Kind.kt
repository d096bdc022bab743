package com.seldafen.app.design

/**
 * The connection kinds the design names.
 */
enum class Kind {
    /**
     * OwlExpression.forConnection has no else branch, so every value added here needs a mapping
     * there.
     */
    Idle, Preparing, Authorizing, Handshaking, Connected,
    Reasserting, Degraded, Blocked, Revoked, Failed, Stopping
}
