package com.seldafen.jni

// Native bridge for the exit (egress) role; every call takes the live
// tunnel's native handle.
object Exit {
    init { System.loadLibrary("fvpn_jni") }

    /**
     * Status 0 is success; FvpnExit turns any other value into an exception.
     */
    external fun start(tunnel: Long): Int
    external fun stop(tunnel: Long)
    external fun threadId(tunnel: Long): Int
    /**
     * own and lan arrive comma-joined from FvpnExit.admit.
     */
    external fun admit(tunnel: Long, own: String, lan: String, globalV6: Boolean, servedBps: Long): Int
    external fun meetHosts(tunnel: Long, hostsJson: String): Int
}
