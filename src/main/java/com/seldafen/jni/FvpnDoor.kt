package com.seldafen.jni

/**
 * A native door handle. Closeable: the native handle is freed only by
 * [close]. Every method holds the wrapper's lock, so no call races [close].
 */
class FvpnDoor private constructor(private var handle: Long) : AutoCloseable {

    /**
     * Any call after close throws here instead of reaching native code with 0.
     */
    private fun live(): Long = handle.takeIf { it != 0L }
        ?: throw IllegalStateException("door handle is already closed")

    /** Install the readiness callback. */
    @Synchronized
    fun setReady(cb: DoorReady?) {
        checkOk(Door.setReady(live(), cb), "fvpnd_set_ready")
    }

    /** Attach the live tunnel, or detach it when [tunnel] is null. */
    @Synchronized
    fun attach(tunnel: FvpnTunnel?) {
        // A null tunnel passes handle 0, which detaches.
        checkOk(Door.attach(live(), tunnel?.nativeHandle() ?: 0L), "fvpnd_attach")
    }

    /**
     * Feed one input JSON (see [DoorInput.section]) to the door. True when the
     * native side returns status 0.
     */
    @Synchronized
    fun handle(inputJson: String): Boolean = Door.handle(live(), inputJson) == 0

    /** Drain the pending output as a JSON string, or null when there is none. */
    @Synchronized
    fun poll(): String? {
        var buf = ByteArray(POLL_HINT)
        var n = Door.poll(live(), buf)
        // Example: native returns -5000, so a 5000-byte buffer is used; a negative of magnitude at
        // most 2048 is a status and throws.
        if (n < 0 && -n > POLL_HINT) { // grow once to -n, retry
            buf = ByteArray(-n)
            n = Door.poll(live(), buf)
        }
        if (n < 0) throw FvpnNativeException(n, "fvpnd_poll")
        val json = buf.copyOf(n).decodeToString()
        // Empty output maps to null.
        return json.ifEmpty { null }
    }

    /** The native next-wake value, or null when it is negative. */
    @Synchronized
    fun nextWake(): Long? {
        val ms = Door.nextWake(live())
        // A negative value maps to null.
        return if (ms < 0) null else ms
    }

    @Synchronized
    override fun close() {
        // A second close throws IllegalStateException from live().
        val h = live()
        // Cleared before free so no later method can use the freed handle.
        handle = 0L
        Door.free(h)
    }

    companion object {
        /**
         * Create a door from a config JSON (see [DoorInput.config]); throws
         * when the native side returns no handle.
         */
        fun create(configJson: String): FvpnDoor {
            val h = Door.new_(configJson)
            // -6 stands in as the status for a missing handle.
            if (h == 0L) throw FvpnNativeException(-6, "fvpnd_new")
            return FvpnDoor(h)
        }

        // Initial poll buffer size; grown once to the size the native side asks for.
        private const val POLL_HINT = 2048

        /**
         * One-shot native query [name] with input [json]. Null when the
         * native side reports [DOOR_INVALID_ARGUMENT]; every other failure
         * throws [FvpnNativeException].
         */
        fun call(name: String, json: String, capacity: Int = 2048): String? = try {
            var buf = ByteArray(capacity)
            var n = Door.call(name, json, buf)
            // Same grow-once rule as poll; a -8 from either attempt becomes null below.
            if (n < 0 && -n > capacity) { // grow once to -n, retry
                buf = ByteArray(-n)
                n = Door.call(name, json, buf)
            }
            if (n < 0) throw FvpnNativeException(n, "fvpnd_call")
            buf.copyOf(n).decodeToString()
        } catch (e: FvpnNativeException) {
            // Only DOOR_INVALID_ARGUMENT becomes null; every other code is rethrown.
            if (e.code != DOOR_INVALID_ARGUMENT) throw e
            null
        }

        /** [call] with the default capacity. */
        fun callApp(name: String, json: String): String? =
            call(name, json)
    }
}
