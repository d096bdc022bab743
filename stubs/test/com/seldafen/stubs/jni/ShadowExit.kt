// Stand-in for the native library libfvpn_jni (which can't be had): the Exit object. It keeps the
// exit role per tunnel handle, with what was admitted; no packets move.
package com.seldafen.stubs.jni

import com.seldafen.jni.Exit
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Exit::class)
class ShadowExit {

    class Role(val thread: Int) {
        @Volatile var own: List<String> = emptyList()
        @Volatile var lan: List<String> = emptyList()
        @Volatile var globalV6 = false
        @Volatile var servedBps = 0L
        @Volatile var meetHosts: String = "[]"
    }

    /** 0 on a running tunnel; -3 when the handle names none. */
    @Implementation
    fun start(tunnel: Long): Int {
        if (ShadowFvpn.tunnels[tunnel] == null) return -3
        roles.getOrPut(tunnel) { Role(Thread.currentThread().id.toInt()) }
        return 0
    }

    @Implementation
    fun stop(tunnel: Long) {
        roles.remove(tunnel)
    }

    /** The id of the thread that started the role; 0 when there is none. */
    @Implementation
    fun threadId(tunnel: Long): Int = roles[tunnel]?.thread ?: 0

    @Implementation
    fun admit(tunnel: Long, own: String, lan: String, globalV6: Boolean, servedBps: Long): Int {
        val r = roles[tunnel] ?: return -3
        r.own = own.split(',').filter { it.isNotEmpty() }
        r.lan = lan.split(',').filter { it.isNotEmpty() }
        r.globalV6 = globalV6
        r.servedBps = servedBps
        return 0
    }

    @Implementation
    fun meetHosts(tunnel: Long, hostsJson: String): Int {
        val r = roles[tunnel] ?: return -3
        if (ShadowDoor.obj("{\"h\":$hostsJson}") == null) return -8
        r.meetHosts = hostsJson
        return 0
    }

    companion object {
        val roles = ConcurrentHashMap<Long, Role>()
    }
}
