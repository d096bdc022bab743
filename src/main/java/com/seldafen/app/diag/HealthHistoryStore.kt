package com.seldafen.app.diag

import com.seldafen.app.registry.AppRegistry
import com.seldafen.core.state.HealthSnapshot
import com.seldafen.tunnel.door.AppCall
import java.io.File
import java.io.IOException

/**
 * Persisted ring of recent health codes. Each snapshot's codes are stepped into the
 * ring by the app door (`app.code_history_step`) through [AppRegistry.codeHistoryStep];
 * this object only applies the returned append/drop and writes the ring to disk.
 *
 * Entry grammar: `<code>` or `<code>@<epochSec>`. Call [attach] before recording.
 */
object HealthHistoryStore {

    private const val CAP = 256
    private const val WINDOW = 8 // how many trailing entries are handed to the door

    private val lock = Any()
    private var file: File? = null
    private val ring: ArrayDeque<String> = ArrayDeque()

    /** Bind to the app-private file and preload (entries not matching the grammar are dropped). */
    fun attach(file: File) = synchronized(lock) {
        this.file = file
        // Cleared before reading so a re-attach or a failed read never keeps earlier entries.
        ring.clear()
        try {
            if (file.isFile) {
                file.readLines()
                    .filter { ENTRY.matches(it) }
                    .takeLast(CAP)
                    .let(ring::addAll)
            }
        } catch (_: IOException) {
            // start with an empty ring
        }
    }

    /**
     * Fold one snapshot into the ring through the door and persist what the door
     * appended/dropped. No-op when the snapshot carries no codes.
     */
    internal fun record(
        snapshot: HealthSnapshot,
        door: (String) -> String? = { AppCall.call("app.code_history_step", it) },
    ) {
        if (snapshot.recentCodes.isEmpty()) return
        synchronized(lock) {
            // Only the last WINDOW (8) entries go to the door; ring.size gives it the full length.
            val priorTail = ring.toList().takeLast(WINDOW)
            // Whole seconds, matching the `@<epochSec>` suffix of at most ten digits.
            val nowSec = System.currentTimeMillis() / 1000
            val step = AppRegistry.codeHistoryStep(
                priorTail,
                ring.size,
                snapshot.recentCodes,
                nowSec,
                door,
            ) ?: return // no step from the door: leave the ring untouched

            if (step.append.isEmpty() && step.dropFront == 0) return // nothing to change
            ring.addAll(step.append)
            // Appended before dropping, so a drop may also remove new entries; clamped so an
            // oversized dropFront empties the ring instead of throwing on removeFirst.
            repeat(step.dropFront.coerceAtMost(ring.size)) { ring.removeFirst() }
            persist()
        }
    }

    /** The recorded codes, without their `@<epochSec>` suffix. */
    fun recentCodes(): List<String> = synchronized(lock) { ring.map { it.substringBefore('@') } }

    private fun persist() {
        val f = file ?: return
        try {
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(ring.joinToString("") { it + "\n" })
            // On a failed rename the temp file is deleted and the old file stays as it was; the
            // in-memory ring keeps the change.
            if (!tmp.renameTo(f)) tmp.delete()
        } catch (_: IOException) {
            // the ring stays in memory only
        }
    }

    /** Test-only: drop in-memory state so the next [attach] re-reads the file fresh. */
    internal fun resetForTest() = synchronized(lock) {
        ring.clear()
        file = null
    }

    // `<code>` or `<code>@<epochSec>`; matched against the whole line.
    private val ENTRY = Regex("[a-z][a-z0-9_.]{0,63}(@[0-9]{1,10})?")
}
