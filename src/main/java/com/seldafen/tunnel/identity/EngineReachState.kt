package com.seldafen.tunnel.identity

/** The engine's reachability state. */
sealed interface EngineReachState {
    data object Checking : EngineReachState

    /**
     * [kind] holds the door's reach_kind string, passed through unchecked.
     */
    data class Ready(val kind: String) : EngineReachState

    /** [code] is the engine's failure code. */
    data class Failed(val code: String) : EngineReachState

    data object Offline : EngineReachState
}
