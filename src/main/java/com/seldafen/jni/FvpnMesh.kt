package com.seldafen.jni

/**
 * The mesh engine behind one native handle.
 *
 * Every call is serialized behind one instance monitor, so any thread may call
 * any method.
 */
class FvpnMesh private constructor(
    private var handle: Long,
) : AutoCloseable {

    /** Registers the ready callback. */
    @Synchronized
    fun setReady(cb: MeshReady?) =
        checkOk(Mesh.setReady(live(), cb), "fvpnm_set_ready")

    /** Hand over — or revoke, with `null` — the live tunnel. */
    @Synchronized
    fun attach(tunnel: FvpnTunnel?) =
        checkOk(Mesh.attach(live(), tunnel?.nativeHandle() ?: 0L), "fvpnm_attach")

    /** Deliver an input envelope; true when the engine accepted it. */
    @Synchronized
    fun handle(inputJson: String, nowMs: Long): Boolean =
        Mesh.handle(live(), inputJson, nowMs) == FvpnStatus.OK

    /** Drain pending actions; `null` when there were none. */
    @Synchronized
    fun poll(): String? {
        // A negative return is the byte count the engine needs; it is retried once, and only when
        // that need exceeds POLL_HINT.
        var buf = ByteArray(POLL_HINT)
        var n = Mesh.poll(live(), buf)
        if (n < 0) {
            val need = -n
            if (need > POLL_HINT) {
                buf = ByteArray(need); n = Mesh.poll(live(), buf)
            }
        }
        // A negative result here is either a native error or a need no larger than the buffer;
        // both throw.
        if (n < 0) throw FvpnNativeException(n, "fvpnm_poll")
        // Only the first n bytes hold engine output, and zero bytes becomes null.
        return buf.copyOf(n).decodeToString().ifEmpty { null }
    }

    /** The instant to re-handle at; `null` = nothing due. */
    @Synchronized
    fun nextWake(): Long? = Mesh.nextWake(live()).takeIf { it >= 0L }

    /** A message arrived from the peer on [conn]; true when the engine accepted it. */
    @Synchronized
    fun meetRecv(conn: Int, msg: ByteArray, nowMs: Long): Boolean =
        Mesh.meetRecv(live(), conn, msg, nowMs) == FvpnStatus.OK

    /**
     * The next outgoing message as (conn, payload); `null` when there is none.
     * The first four bytes of the native output carry the big-endian conn id.
     */
    @Synchronized
    fun meetPoll(): Pair<Int, ByteArray>? {
        var buf = ByteArray(MEET_HINT)
        var n = Mesh.meetPoll(live(), buf)
        if (n < 0) {
            val need = -n
            if (need > MEET_HINT) {
                buf = ByteArray(need); n = Mesh.meetPoll(live(), buf)
            }
        }
        if (n < 0) throw FvpnNativeException(n, "fvpnm_meet_poll")
        val out = buf.copyOf(n)
        // Fewer than four bytes cannot hold a conn id, so this returns null, including for empty
        // output.
        if (out.size < 4) return null
        // Example: leading bytes 00 00 01 02 give conn 258.
        val conn = ((out[0].toInt() and 0xff) shl 24) or ((out[1].toInt() and 0xff) shl 16) or
            ((out[2].toInt() and 0xff) shl 8) or (out[3].toInt() and 0xff)
        return conn to out.copyOfRange(4, out.size)
    }

    /** True when the native call succeeded. */
    @Synchronized
    fun lendMeet(): Boolean = Mesh.lendMeet(live()) == FvpnStatus.OK

    /**
     * A zero handle marks the instance as closed, so any call after close throws before reaching
     * native code.
     */
    private fun live(): Long = handle.takeIf { it != 0L }
        ?: error("mesh handle is already closed")

    /** Frees the native handle. */
    @Synchronized
    override fun close() {
        // The handle is zeroed before the free, so a second close throws instead of freeing twice.
        val h = live()
        handle = 0L
        Mesh.free(h)
    }

    companion object {
        /** Starting size of [poll]'s buffer; the native call reports a larger need. */
        private const val POLL_HINT = 4 * 1024

        /** Starting size of [meetPoll]'s buffer. */
        private const val MEET_HINT = 2304

        fun create(configJson: String, nowMs: Long): FvpnMesh {
            val h = Mesh.new_(configJson, nowMs)
            if (h == 0L) throw FvpnNativeException(FvpnStatus.INVALID_CONFIG, "fvpnm_new")
            return FvpnMesh(h)
        }
    }
}
