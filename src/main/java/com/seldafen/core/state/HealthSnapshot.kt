package com.seldafen.core.state

import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode

/**
 * An immutable view of the foreground service's current health.
 *
 * Invariants enforced here:
 *  - at most one entry per code (raise replaces, never duplicates);
 *  - clear removes exactly one entry by id;
 *  - re-raising only the current top code does not append to [recentCodes]
 *    (duplicate-suppressed), otherwise the code appends, capped to 8.
 */
data class HealthSnapshot(
    val state: ConnectionState,
    val entries: Map<String, HealthEntry> = emptyMap(),
    val recentCodes: List<String> = emptyList(),
    val truth: Truth? = null,
    val installed: String? = null,
    val borrowed: Boolean = false,
) {
    /** Insert or replace the entry for this code (one entry per code). */
    fun raise(code: ReasonCode, args: Map<String, String> = emptyMap()): HealthSnapshot {
        // Only a repeat of the newest id is skipped: [a, b] raising b stays [a, b], raising a
        // gives [a, b, a]; a ninth id drops the oldest.
        val appended =
            if (recentCodes.lastOrNull() == code.id) recentCodes
            else (recentCodes + code.id).takeLast(8)
        // Keyed by code id, so re-raising a code replaces its earlier args instead of adding a
        // second entry.
        return copy(
            entries = entries + (code.id to HealthEntry(code, args)),
            recentCodes = appended,
        )
    }

    /** Remove the entry for this code, if present. */
    fun clear(code: ReasonCode): HealthSnapshot =
        copy(entries = entries - code.id)

    /** Drop every entry whose code id starts with "net.". */
    fun clearNetEntries() = copy(entries = entries.filterKeys { !it.startsWith("net.") })

    /** Entries to present, with hidden (covered-by-parent) entries suppressed. */
    val visible: List<HealthEntry> get() = entries.values
        .filter { e -> e.code.dependsOn?.let { parent -> entries[parent.id] == null } ?: true }
        .sortedBy { it.code.id }

    /** Whether any visible entry impacts connectivity. */
    val impacted: Boolean get() = visible.any { it.impactsConnectivity }
}
