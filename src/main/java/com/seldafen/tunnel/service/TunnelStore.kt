package com.seldafen.tunnel.service

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit

import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.door.SettingsDoor

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * The Preferences DataStore rows the tunnel service keeps. Serialized text
 * rows decode forgivingly: a garbled row reads as "absent".
 */
class TunnelStore(private val dataStore: DataStore<Preferences>) {

    companion object {
        /** Serialized [LastFailure]. */
        const val KEY_LAST_FAILURE = "fvpn.tunnel.service.last_failure"

        /** Whether auto-connect on device start is suppressed. */
        const val KEY_AUTO_CONNECT_SUPPRESSED = "fvpn.tunnel.service.auto_connect_suppressed"

        /** Serialized entitlement cache. */
        const val KEY_ENTITLEMENT = "fvpn.tunnel.service.entitlement"

        /** The month of the last backup-route notice. */
        const val KEY_BACKUP_NOTICE_MONTH = "fvpn.tunnel.service.backup_notice_month"

        /** Serialized legacy halt row `{reason, strikes, at}`. */
        const val KEY_HALT = "fvpn.tunnel.service.halt"

        /** Raw account settings, decoded through [SettingsDoor]. */
        const val KEY_SETTINGS = "fvpn.tunnel.settings"

        /** The last-known account location. */
        const val KEY_LAST_LOCATION = "fvpn.tunnel.service.last_location"

        /** Serialized [RefillRow]. */
        const val KEY_REFILL = "fvpn.tunnel.service.refill"

        /** The carrier memory's book stanza. */
        const val KEY_CARRIER_MEMORY = "fvpn.carrier.memory"

        /** The carrier memory's epoch. */
        const val KEY_CARRIER_EPOCH = "fvpn.carrier.epoch"

        /**
         * Removed only by wipeCarrierMemory; nothing in this class reads it.
         */
        const val KEY_LANE_S = "fvpn.lane.s"

        /** The legacy improve-state row. */
        const val KEY_IMPROVE_STATE = "fvpn.route.improve_state"

        /**
         * Removed both by dropLegacyDialMemory and by wipeCarrierMemory.
         */
        private const val LEGACY_DIAL_MEMORY_KEY = "fvpn.dial.memory"

        /** DataStore key for [autoConnectSuppressed]. */
        @JvmField
        internal val AUTO_CONNECT_SUPPRESSED_KEY = PreferencesKeys.booleanKey(KEY_AUTO_CONNECT_SUPPRESSED)

        @JvmField
        internal val BOOK_KEY = PreferencesKeys.stringKey(KEY_CARRIER_MEMORY)

        /**
         * An int key; an absent epoch reads as 0 everywhere in this class.
         */
        internal val EPOCH_KEY = PreferencesKeys.intKey(KEY_CARRIER_EPOCH)

        /**
         * ignoreUnknownKeys lets rows that carry extra fields still decode.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }

    /** Persists the last real tunnel failure as its wire code and time. */
    suspend fun recordFailure(code: ReasonCode, at: Long) = write(
        KEY_LAST_FAILURE,
        json.encodeToString(LastFailure.serializer(), LastFailure(code.id, at)),
    )

    /** The most recent recorded failure, or null. */
    suspend fun lastFailure(): LastFailure? =
        decode(read(KEY_LAST_FAILURE), LastFailure.serializer())

    /** Clears the stored failure. */
    suspend fun clearFailure() {
        write(KEY_LAST_FAILURE, null)
    }

    /** Whether the user suppressed auto-connect on device start (default
     * false); a failed read also reads as false. */
    suspend fun autoConnectSuppressed(): Boolean =
        runCatching { dataStore.data.first()[AUTO_CONNECT_SUPPRESSED_KEY] ?: false }.getOrDefault(false)

    /** Persists the auto-connect preference; write failures are ignored. */
    suspend fun setAutoConnectSuppressed(suppressed: Boolean) {
        runCatching { dataStore.edit { it[AUTO_CONNECT_SUPPRESSED_KEY] = suppressed } }
    }

    /** The legacy halt row, or null when it is absent or undecodable. */
    suspend fun legacyHalt(): LegacyHalt? {
        // An absent, empty or undecodable row all return null here.
        val row = decode(read(KEY_HALT), HaltRow.serializer()) ?: return null
        return LegacyHalt(row.reason, row.strikes, row.at)
    }

    /** Drops the legacy halt row. */
    suspend fun dropLegacyHalt() {
        write(KEY_HALT, null)
    }

    /** The raw entitlement row, emitted whenever it changes. */
    fun entitlementFlow(): Flow<String?> =
        dataStore.data.map { it[PreferencesKeys.stringKey(KEY_ENTITLEMENT)] }.distinctUntilChanged()

    /** The last-known account location. */
    suspend fun lastLocation(): String? = read(KEY_LAST_LOCATION)

    /** Persists the last-known account location. */
    suspend fun setLastLocation(location: String?) {
        write(KEY_LAST_LOCATION, location)
    }

    /** The persisted account settings, decoded through [SettingsDoor]. */
    suspend fun settings(): TunnelSettings = SettingsDoor.decode(read(KEY_SETTINGS))

    /**
     * Removes the legacy dial-memory row. Failures other than cancellation
     * are ignored.
     */
    internal suspend fun dropLegacyDialMemory() {
        val error = runCatching {
            dataStore.edit { it.remove(PreferencesKeys.stringKey(LEGACY_DIAL_MEMORY_KEY)) }
        }.exceptionOrNull()
        // runCatching catches cancellation too; rethrow it and drop every other failure.
        if (error is CancellationException) throw error
    }

    // ─────────────────────────────────────────────────────────────────────
    // Carrier memory.

    /** The raw book stanza, or null when none is stored. */
    suspend fun carrierBook(): String? =
        dataStore.data.first()[BOOK_KEY]

    /** The carrier memory's epoch, 0 when none is stored. */
    suspend fun carrierEpoch(): Int =
        dataStore.data.first()[EPOCH_KEY] ?: 0

    /**
     * Writes the book only if the stored epoch still equals [epoch]; the
     * check and the write share one edit transaction. Returns whether the
     * write landed; a failed edit counts as not landed.
     */
    suspend fun putBookIfEpoch(text: String, epoch: Int): Boolean {
        // Set inside the edit lambda so the epoch check and the book write see the same snapshot;
        // only this flag reports which branch ran.
        var written = false
        val error = runCatching {
            dataStore.edit { prefs ->
                written = (prefs[EPOCH_KEY] ?: 0) == epoch
                // A match writes the book but leaves the epoch unchanged; only wipeCarrierMemory
                // moves it, so repeated writes under one epoch all land.
                if (written) prefs[BOOK_KEY] = text
            }
        }.exceptionOrNull()
        if (error != null) {
            // runCatching also catches cancellation; rethrowing keeps the calling coroutine
            // cancellable.
            if (error is CancellationException) throw error
            // The lambda may have set written to true before the edit failed to commit, so a
            // failure must override it.
            written = false
        }
        return written
    }

    /**
     * Erases the memory and the legacy rows and bumps the epoch in one
     * transaction. Failures other than cancellation are ignored.
     */
    suspend fun wipeCarrierMemory() {
        val error = runCatching {
            dataStore.edit { prefs ->
                prefs.remove(BOOK_KEY)
                prefs.remove(PreferencesKeys.stringKey(KEY_LANE_S))
                prefs.remove(PreferencesKeys.stringKey(KEY_IMPROVE_STATE))
                prefs.remove(PreferencesKeys.stringKey(LEGACY_DIAL_MEMORY_KEY))
                // Bumping the epoch makes any putBookIfEpoch still holding the old value fail, so
                // a write begun before the wipe cannot bring the erased book back. An absent epoch
                // counts as 0, so the first wipe stores 1 and putBookIfEpoch(text, 0) then returns
                // false.
                prefs[EPOCH_KEY] = (prefs[EPOCH_KEY] ?: 0) + 1
            }
        }.exceptionOrNull()
        // Cancellation is rethrown; any other failure leaves the book, the legacy rows and the
        // epoch unchanged, because the edit did not commit.
        if (error is CancellationException) throw error
    }

    /** The legacy improve-state row, or null. */
    internal suspend fun legacyImproveState(): String? = read(KEY_IMPROVE_STATE)

    /** Drops the legacy improve-state row. */
    suspend fun dropLegacyImproveState() {
        write(KEY_IMPROVE_STATE, null)
    }

    /** Persists the legacy improve-state row; null removes it. */
    internal suspend fun setLegacyImproveState(value: String?) {
        write(KEY_IMPROVE_STATE, value)
    }

    /** The cached entitlement, or null when it is absent or undecodable. */
    suspend fun entitlement(): EntitlementRow? =
        decode(read(KEY_ENTITLEMENT), EntitlementRow.serializer())

    /** Records the entitlement the account reports. */
    suspend fun recordEntitlement(
        tier: Tier,
        maxHops: Int,
        at: Long,
        carrier: String? = null,
        carrierResetsAt: Long = 0L,
        addons: String? = null,
    ) {
        // Replaces the whole row, so omitted optional fields are stored as null or 0, not kept
        // from before.
        write(
            KEY_ENTITLEMENT,
            json.encodeToString(
                EntitlementRow.serializer(),
                EntitlementRow(tier.wireValue, maxHops, at, carrier, carrierResetsAt, addons),
            ),
        )
    }

    /**
     * The backup-route notice's once-per-month gate: returns true and
     * records [monthKey] when the stored month differs from it, otherwise
     * returns false.
     */
    suspend fun claimBackupRouteNotice(monthKey: Long): Boolean {
        // A missing or unreadable month row never equals the key, so the first call claims the
        // notice.
        val stored = read(KEY_BACKUP_NOTICE_MONTH)
        if (stored == monthKey.toString()) return false
        // Returns true even if this write fails, so a failed write can let the notice show again
        // on a later call.
        write(KEY_BACKUP_NOTICE_MONTH, monthKey.toString())
        return true
    }

    /** Marks the cached entitlement's carrier as exhausted. No-op when there
     * is no cached entitlement yet. */
    suspend fun markCarrierExhausted() {
        // An undecodable cached row also counts as absent, so it is left untouched.
        val row = entitlement() ?: return
        write(
            KEY_ENTITLEMENT,
            json.encodeToString(EntitlementRow.serializer(), row.copy(carrier = "exhausted")),
        )
    }

    /** Whether the user accepted the data-use panel; a failed read reads as
     * false. */
    suspend fun dataUseAccepted(): Boolean =
        runCatching { dataStore.data.first()[DATA_USE_ACCEPTED_KEY] ?: false }.getOrDefault(false)

    /** The stored refill row, or a default row when it is absent or
     * undecodable. */
    suspend fun refillRow(): RefillRow =
        decode(read(KEY_REFILL), RefillRow.serializer()) ?: RefillRow()

    /** Persists the refill row. */
    suspend fun setRefillRow(row: RefillRow) {
        write(KEY_REFILL, json.encodeToString(RefillRow.serializer(), row))
    }

    // MARK: — Raw row access.

    /** A failed read reads as null. */
    private suspend fun read(key: String): String? =
        runCatching { dataStore.data.first()[PreferencesKeys.stringKey(key)] }.getOrNull()

    /** Null removes the row; write failures are ignored. */
    private suspend fun write(key: String, value: String?) {
        runCatching {
            dataStore.edit { prefs ->
                val k = PreferencesKeys.stringKey(key)
                // A null value removes the row rather than storing an empty string.
                if (value == null) prefs.remove(k) else prefs[k] = value
            }
        }
    }

    private fun <T> decode(
        text: String?,
        serializer: KSerializer<T>,
    ): T? {
        // An empty row reads as absent, the same as a missing one, and never reaches the decoder.
        if (text.isNullOrEmpty()) return null
        return try {
            // Unknown fields are skipped, but malformed text or a missing required field throws a
            // SerializationException, which is an IllegalArgumentException and so reads as null.
            json.decodeFromString(serializer, text)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

}
