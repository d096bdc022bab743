package com.seldafen.jni

/**
 * Exit (egress) role control on a live tunnel; every call holds the tunnel's
 * lock while it uses the native handle.
 */
object FvpnExit {
    /**
     * Every call locks the tunnel object itself, one monitor shared by all FvpnExit calls on it.
     */
    fun start(tunnel: FvpnTunnel) = synchronized(tunnel) {
        checkOk(Exit.start(tunnel.nativeHandle()), "fvpn_exit_start")
    }

    fun stop(tunnel: FvpnTunnel) = synchronized(tunnel) { Exit.stop(tunnel.nativeHandle()) }

    fun threadId(tunnel: FvpnTunnel): Int =
        synchronized(tunnel) { Exit.threadId(tunnel.nativeHandle()) }

    // Own and LAN entries cross as comma-joined strings.
    fun admit(tunnel: FvpnTunnel, own: Collection<String>, lan: Collection<String>,
              globalV6: Boolean, servedBps: Long) = synchronized(tunnel) {
        // Example: own ["a","b"] becomes "a,b"; an empty collection becomes "".
        checkOk(Exit.admit(tunnel.nativeHandle(), own.joinToString(","), lan.joinToString(","),
            globalV6, servedBps), "fvpn_exit_admit")
    }

    fun meetHosts(tunnel: FvpnTunnel, meetCandidatesJson: String) = synchronized(tunnel) {
        checkOk(Exit.meetHosts(tunnel.nativeHandle(), meetCandidatesJson),
            "fvpn_exit_meet_hosts")
    }
}
