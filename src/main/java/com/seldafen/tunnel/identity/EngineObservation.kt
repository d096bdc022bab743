package com.seldafen.tunnel.identity

/** Host signals passed to the engine. */
internal sealed interface EngineObservation {
    /** Host platform signal only. */
    data class Network(val key: String?, val metered: Boolean) : EngineObservation

    /** Host platform signal only. */
    data class Foreground(val on: Boolean) : EngineObservation
}
