package com.seldafen.app.design

/**
 * The owl's expression - the mascot's emotional language.
 */
enum class OwlExpression {
    /** Preparing, Authorizing and Handshaking. */
    Normal,

    /** Idle, Revoked and Stopping. */
    ClosedEyes,

    /** Degraded. */
    LookingDown,

    /**
     * Love through Value are never returned by forConnection; no connection kind maps to them.
     */
    Love,

    Starry,

    LookingUp,

    /** Connected. */
    Happy,

    Wink,

    Sparkle,

    Value,

    /** Blocked and Failed; the only expression with its own silhouette. */
    Sad,

    /** Reasserting. */
    Dizzy,
    ;

    /**
     * The when below covers every Kind with no else, so a new Kind will not compile until it is
     * mapped.
     */
    companion object {
        /**
         * Maps a connection [Kind] to the expression the owl shows for it.
         */
        fun forConnection(kind: Kind): OwlExpression = when (kind) {
            Kind.Idle -> ClosedEyes
            Kind.Connected -> Happy
            Kind.Reasserting -> Dizzy
            Kind.Degraded -> LookingDown
            Kind.Blocked, Kind.Failed -> Sad
            Kind.Revoked -> ClosedEyes
            Kind.Preparing, Kind.Authorizing, Kind.Handshaking -> Normal
            Kind.Stopping -> ClosedEyes
        }
    }
}
