package com.seldafen.tunnel.net

import com.seldafen.jni.FvpnxDoor

// The native adapter: every [NetDoor] call is handed straight through to the [FvpnxDoor].
internal class NativeNetDoor(
    private val door: FvpnxDoor
) : NetDoor {

    override fun call(json: String): Long = door.call(json)

    override fun cancel(callId: Long): Int = door.cancel(callId)

    override fun observe(json: String): Int = door.observe(json)

    override fun send(callId: Long, bytes: ByteArray): Int = door.send(callId, bytes)

    /**
     * close is forwarded too, so closing this adapter closes the wrapped door.
     */
    override fun close() = door.close()
}
