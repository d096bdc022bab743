package com.seldafen.tunnel.door

import com.seldafen.jni.FvpnDoor

/**
 * Holds the single process-wide door hub.
 */
object ProcessDoor {

    private var hub: DoorHub? = null

    internal val nativeFactory: (String) -> DoorNative =
        { FvpnDoorNative(FvpnDoor.create(it)) }

    /** The active factory; replaceable so another door implementation can be used. */
    @Volatile
    internal var factory: (String) -> DoorNative = nativeFactory

    /**
     * Returns the live hub when [config] matches it. Otherwise rebuilds the hub
     * if no checkout is open, and returns null when a checkout is open or the
     * build itself failed.
     */
    @Synchronized
    fun acquire(config: String): DoorHub? {
        val current = hub
        if (current != null) {
            if (current.config == config) return current
            // Checkouts are still open, so the old hub is never freed under them; the caller gets
            // null instead.
            if (current.open > 0) return null
            // Different config and nothing checked out: drop the old hub and rebuild.
            current.free()
            hub = null
        }
        // A throw while building yields null, and since the old hub was already freed, none stays
        // live.
        val next = runCatching { DoorHub(factory(config), config) }.getOrNull()
            ?: return null
        hub = next
        return next
    }

    /** Frees the current hub, if any. */
    @Synchronized
    fun shutdown() {
        hub?.free()
        hub = null
    }
}
