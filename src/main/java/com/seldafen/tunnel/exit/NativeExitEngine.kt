/*
 * Forwards each engine call to the native exit bound to one tunnel; failures are caught, giving a
 * false start, a zero tid or nothing.
 */
package com.seldafen.tunnel.exit

import com.seldafen.jni.FvpnExit
import com.seldafen.jni.FvpnTunnel

import timber.log.Timber

/** The real engine: a native failure degrades this feature, never the
 *  tunnel hosting it. */
class NativeExitEngine(private val tunnel: FvpnTunnel) : ExitEngine {
    /**
     * A start failure is logged by exception class name alone.
     */
    override fun start(): Boolean =
        runCatching { FvpnExit.start(tunnel) }
            .onFailure { Timber.tag("NE").w("exit: engine refused err=%s", it.javaClass.simpleName) }
            .isSuccess
    override fun stop() { runCatching { FvpnExit.stop(tunnel) } }
    /**
     * A zero tid makes HintFollower release its sink.
     */
    override fun threadId(): Int = runCatching { FvpnExit.threadId(tunnel) }.getOrDefault(0)
    override fun admit(own: Set<String>, lan: List<String>, globalV6: Boolean, rateLimitBps: Long) {
        runCatching { FvpnExit.admit(tunnel, own, lan, globalV6, rateLimitBps) }
    }
    override fun meetHosts(json: String) {
        runCatching { FvpnExit.meetHosts(tunnel, json) }
    }
}
