package com.seldafen.tunnel.session

import java.util.LinkedHashMap

/**
 * The tunnel slots and the mutable state around them, behind one lock.
 */
internal class Slots {

    // True unless a newer attempt has been asked
    @Synchronized fun isNewest(attempt: Int) = attempt >= newest

    @Synchronized fun size(): Int = bySlot.size
    @Synchronized fun get(attempt: Int) = bySlot[attempt]

    /** Mark [slot] as the installed one. */
    @Synchronized fun install(slot: Slot) {
        installed = slot
    }

    /** Clear the installed slot. */
    @Synchronized fun uninstall() { installed = null }

    /** Record [attempt] as the newest asked, if it is newer than the current one. */
    @Synchronized fun asked(attempt: Int) { if (attempt > newest) newest = attempt }

    @Volatile var installed: Slot? = null
        private set
    /**
     * Starts at -1 so attempt 0 counts as newest before anything is asked.
     */
    private var newest: Int = -1

    /** Set when the installed slot's key is to be discarded at teardown. */
    @Volatile var discardKeyOnTeardown = false
    /**
     * Arms only while a slot is installed; nothing here resets the flag.
     */
    @Synchronized fun armSignOutDiscard() { if (installed != null) discardKeyOnTeardown = true }

    @Synchronized fun put(slot: Slot) { bySlot[slot.attempt] = slot }

    /**
     * Record [slot] and drop every older record that has no fd and is not installed.
     * Returns false, recording nothing, if [slot] is older than the newest asked attempt.
     */
    @Synchronized fun keep(slot: Slot): Boolean {
        // A newer attempt was already asked, so this one is stale and the caller keeps ownership.
        if (slot.attempt < newest) return false
        bySlot[slot.attempt] = slot
        // Older slots that still hold an fd, or are installed, stay until dropOlderThan or dropAll
        // releases them.
        bySlot.values.removeAll { it.attempt < slot.attempt && it.fd < 0 && it !== installed }
        return true
    }

    /**
     * Drop every slot older than [attempt], invoking [release] on each first, under the same lock.
     */
    @Synchronized
    fun dropOlderThan(attempt: Int, release: (Slot) -> Unit) {
        // filter copies first, so removing inside forEach does not disturb the iteration.
        bySlot.values.filter { it.attempt < attempt }.forEach { release(it); bySlot.remove(it.attempt) }
    }

    /** Release and drop every slot, and forget the newest asked attempt. */
    @Synchronized
    fun dropAll(release: (Slot) -> Unit) {
        // Every slot is released before the map is cleared; installed is left as it is.
        bySlot.values.toList().forEach(release)
        bySlot.clear()
        newest = -1
    }

    private val bySlot = LinkedHashMap<Int, Slot>()
}
