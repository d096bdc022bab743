package com.seldafen.tunnel.door

import com.seldafen.jni.DoorInput
import com.seldafen.jni.FvpnTunnel
import com.seldafen.tunnel.session.TunnelDoor
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One native door shared by many sections. Each door call is stamped with its section, and each effect names its
 * section under "s". Effects that come up for a section other than the polling one are parked until that section polls.
 */
class DoorHub internal constructor(private val native: DoorNative, val config: String) {

    private val views = ConcurrentHashMap<String, View>()
    /**
     * Not a concurrent map, so it is read and written only while holding lock.
     */
    private val parked = HashMap<String, ArrayDeque<String>>()
    private val lock = Any()
    private var closed = false
    private var uses = 0

    /**
     * Views handed out and not yet closed.
     */
    internal val open: Int get() = synchronized(lock) { uses }

    init {
        // Wake every view when the native door has new output.
        native.setReady {
            // views is concurrent, so this callback walks it without taking lock.
            views.values.forEach { it.ready?.invoke() }
        }
    }

    fun view(section: String): View? = synchronized(lock) {
        // At most one open view per section, and none once the hub is freed.
        if (closed || views.containsKey(section)) return null
        uses++
        View(section).also { views[section] = it }
    }

    internal fun free() {
        synchronized(lock) {
            if (closed) return
            // Set under lock so only the first free call runs the teardown below.
            closed = true
        }
        // Failures are ignored so that every step still runs.
        runCatching { native.setReady(null) }
        runCatching { native.attach(null) }
        runCatching { native.close() }
    }

    inner class View internal constructor(private val section: String) : TunnelDoor {
        @Volatile
        internal var ready: (() -> Unit)? = null
        private var released = false

        override fun setReady(ready: (() -> Unit)?) {
            this.ready = ready
        }

        override fun attach(tunnel: FvpnTunnel?) = native.attach(tunnel)

        override fun handle(input: String): Boolean = native.handle(DoorInput.section(section, input))

        override fun poll(): String? { synchronized(lock) {
            // Parked effects come back first, in the order they were parked.
            parked[section]?.removeFirstOrNull()?.let { return it }
            // Drain until an effect for this section comes up; park the others for their own sections.
            while (true) {
                val effect = native.poll() ?: return null
                // An effect that names no section is dropped.
                val addressee = sectionOf(effect) ?: continue
                if (addressee == section) return effect
                // An effect for a section with no open view is dropped.
                val owner = views[addressee] ?: continue
                parked.getOrPut(addressee) { ArrayDeque() }.addLast(effect)
                // Tell the owning view that it has parked effects.
                owner.ready?.invoke()
            }
        } }

        override fun nextWake(): Long? = native.nextWake()

        override fun close(): Unit = synchronized(lock) {
            if (released) return
            released = true
            ready = null
            // Removes the entry only if it still maps to this view.
            if (views[section] === this) views.remove(section)
            // Drop whatever was parked for this section.
            parked.remove(section)
            // Runs once per view, since released guards repeat closes.
            uses--
        }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }

        /** The section an effect addresses, or null if it names none. */
        fun sectionOf(effect: String): String? = runCatching { json.parseToJsonElement(effect).jsonObject["s"]?.jsonPrimitive?.content }.getOrNull()
    }
}
