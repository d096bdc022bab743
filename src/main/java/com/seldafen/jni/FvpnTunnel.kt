package com.seldafen.jni

/** Length of the engine's counters row. */
const val FVPN_COUNTER_FIELDS = 5

/** Initial capacity for fvpn_get; the native call reports a larger need. */
private const val UAPI_DUMP_HINT = 4 * 1024

/**
 * Fills a counters row through [native]; a negative return becomes a
 * [FvpnNativeException].
 */
internal inline fun readCounters(call: String, native: (LongArray) -> Int): LongArray {
    // Only a negative return is checked; a non-negative count is not compared with the row length.
    val out = LongArray(FVPN_COUNTER_FIELDS)
    val n = native(out)
    if (n < 0) throw FvpnNativeException(n, call)
    return out
}

/** True when fvpn_start returned a 0 handle or one of the [FvpnStatus] error codes. */
internal fun startFailed(rc: Long): Boolean = rc == 0L || rc in -7..-1L

/**
 * A running tunnel behind one native handle; every call is serialized on the
 * instance.
 */
class FvpnTunnel private constructor(
    private var handle: Long,
) : AutoCloseable {

    private fun live(): Long = handle.takeIf { it != 0L }
        ?: error("tunnel handle is already closed")

    /**
     * Gives the raw handle to FvpnMesh.attach, and throws once the tunnel is closed.
     */
    @Synchronized
    internal fun nativeHandle(): Long = live()

    /** Reads the UAPI dump, retrying once at the size the engine asks for. */
    @Synchronized
    fun uapiGet(): String {
        // A negative n asks for -n bytes. There is one retry at that size, and otherwise the error
        // is thrown.
        var buf = ByteArray(UAPI_DUMP_HINT)
        var n = Fvpn.get(live(), buf)
        if (n < 0) {
            val need = -n
            if (need > buf.size) {
                buf = ByteArray(need)
                n = Fvpn.get(live(), buf)
            }
        }
        if (n < 0) throw FvpnNativeException(n, "fvpn_get")
        return buf.copyOf(n).decodeToString()
    }

    /** Applies a UAPI configuration document. */
    @Synchronized
    fun uapiSet(document: String) = checkOk(Fvpn.set(live(), document), "fvpn_set")

    /** Moves the engine onto a new tun file descriptor. */
    @Synchronized
    fun swapTun(tunFd: Int) = checkOk(Fvpn.swapTun(live(), tunFd), "fvpn_swap_tun")

    /** Engine-owned counters. */
    @Synchronized
    fun counters(): LongArray = readCounters("fvpn_counters") { Fvpn.counters(live(), it) }

    /** Stops the tunnel and frees the native handle. */
    @Synchronized
    override fun close() {
        // The handle is zeroed before stop, so a second close throws instead of stopping twice.
        val h = live()
        handle = 0L
        Fvpn.stop(h)
    }

    companion object {
        fun start(tunFd: Int, uapi: String): FvpnTunnel {
            val h = Fvpn.start(tunFd, uapi)
            // Zero or -1..-7 mean failure. Any other value, including other negatives, is kept as
            // a handle, and a zero handle reports code 0.
            if (startFailed(h)) throw FvpnNativeException(h.toInt(), "fvpn_start")
            return FvpnTunnel(h)
        }
    }
}
