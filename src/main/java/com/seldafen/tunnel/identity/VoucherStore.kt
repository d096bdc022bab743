package com.seldafen.tunnel.identity

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.Voucher
import com.seldafen.tunnel.door.RingDoor
import com.seldafen.tunnel.door.RingRow
import com.seldafen.tunnel.door.RingStamp
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import timber.log.Timber

/**
 * Same-key renewal is disabled.
 */
public const val SAME_KEY_RENEWAL_ENABLED: Boolean = false

/**
 * Sameness — two stored vouchers match when their `skPub` bytes are equal.
 */
private fun StoredVoucherWire.sameKey(other: StoredVoucherWire): Boolean =
    voucher.skPub.contentEquals(other.voucher.skPub)

/** Maps a stored voucher to its ring row, deriving the presented stamp. */
private fun StoredVoucherWire.row(): RingRow = RingRow(
    nonce = voucher.nonce.hex(),
    key = voucher.skPub.hex(),
    epochId = voucher.epochID,
    tier = voucher.tier,
    mintedAt = voucher.mintedAt,
    ttlSecs = voucher.ttlSecs,
    stamp = presentedAt?.let { RingStamp.At(it) } ?: if (spent) RingStamp.Unknown else RingStamp.Never,
)

/** Lowercase hex encoding, two digits per byte. */
private fun ByteArray.hex(): String =
    joinToString("") { "%02x".format(it) }

/**
 * Persistent store of vouchers, sealed at rest with [sealer] and kept in [dataStore]
 * as one Base64 string preference per voucher.
 */
class VoucherStore(
    private val dataStore: DataStore<Preferences>,
    private val sealer: Sealer,
    /**
     * Enables same-key renewal: when false, [spare] and [ring] always return ``null``.
     */
    private val sameKeyRenewal: Boolean = false,
) {
    /**
     * Mutex is not reentrant, so the *Locked helpers must run only while it is held, and no public
     * method may be called from inside a withLock block or it would deadlock.
     */
    private val mutex = Mutex()

    /**
     * Keys of discarded identities whose vouchers must never be stored again.
     * Kept in memory only; one entry per [discardKey] call.
     */
    private val revokedKeys = mutableListOf<ByteArray>()

    /** Every stored voucher with its spent flag. */
    suspend fun all(): List<Pair<Voucher, Boolean>> =
        mutex.withLock { readAllLocked().map { it.voucher to it.spent } }

    /**
     * The voucher to present at [location] at [nowEpochSeconds], or ``null``.
     * Expired vouchers are purged first, except [installed].
     *
     * [excludingKeys] are skipped by the pick, and [minTier] is the lowest tier
     * the picked voucher may have.
     */
    suspend fun presentable(
        location: String,
        nowEpochSeconds: Long,
        installed: Voucher? = null,
        excludingKeys: List<ByteArray> = emptyList(),
        minTier: Tier = Tier.FREE,
    ): Voucher? {
        // Only the purge runs under the lock; the pick works on this snapshot, so a concurrent
        // write is not reflected in the result.
        val all = mutex.withLock { purgeLocked(nowEpochSeconds, installed) }
        val rows = all.map { it.row() }
        // Keys are compared as hex strings because ByteArray equality is by reference.
        val excluding = excludingKeys.map { it.hex() }
        val nonces =
            RingDoor.pick(
                rows,
                location,
                nowEpochSeconds,
                excluding,
                minTier
            ) ?: return null
        val nonce = nonces.firstOrNull() ?: return null
        // Maps the picked hex nonce back to its stored voucher; null if no snapshot entry has that
        // nonce.
        return all.firstOrNull { it.voucher.nonce.hex() == nonce }?.voucher
    }

    /**
     * Claim [voucher] at [location]: ``true`` when the voucher is stored and
     * picked at that location (counting from the oldest stored voucher),
     * ``false`` otherwise. Every same-key voucher not yet stamped with a
     * location is stamped with [location].
     */
    suspend fun claim(voucher: Voucher, location: String): Boolean =
        mutex.withLock {
            val all = readAllLocked()
            val wv =
                all.firstOrNull { it.voucher.storageKey == voucher.storageKey }
                    ?: return@withLock false
            val ring = all.map { it.row() }
            // The pick is evaluated as of the earliest mintedAt, not the current clock. The list
            // is non-empty here because wv was found, so minOf cannot throw. A null pick counts as
            // not picked.
            RingDoor.pick(ring, location, all.minOf { it.voucher.mintedAt })
                ?.contains(wv.voucher.nonce.hex()) == true ||
                return@withLock false
            // Nothing to stamp: every same-key voucher already has a location.
            if (all.none { it.sameKey(wv) && it.presentedAt == null }) return@withLock true
            writeAllLocked(
                all.map {
                    if (it.sameKey(wv) && it.presentedAt == null) {
                        // Every unstamped entry matched by sameKey is stamped, not only wv itself.
                        it.copy(presentedAt = location)
                    } else {
                        it
                    } },
            )
            true
        }

    /**
     * The same-key spare a renewal presents in [live]'s stead at [location],
     * or ``null`` when same-key renewal is off or no spare is picked.
     */
    suspend fun spare(live: Voucher, location: String, nowEpochSeconds: Long): Voucher? {
        // Returns before reading the store when renewal is off.
        if (!sameKeyRenewal) return null
        val all = mutex.withLock { readAllLocked() }
        val ring = all.map { it.row() }
        val spareNonces =
            RingDoor.pick(ring, location, nowEpochSeconds, renewalOf = live.skPub.hex() to live.nonce.hex())
                ?: return null
        val nonce = spareNonces.firstOrNull() ?: return null
        return all.firstOrNull { it.voucher.nonce.hex() == nonce }?.voucher
    }

    /**
     * Of the spent vouchers last presented at [location] and still picked there,
     * the one that expires last, together with [location]; ``null`` when there is
     * none or same-key renewal is off.
     */
    suspend fun ring(location: String?, nowEpochSeconds: Long): Ring? {
        if (!sameKeyRenewal || location == null) return null
        val all = mutex.withLock { readAllLocked() }
        val ring = all.map { it.row() }
        val view = RingDoor.view(ring, nowEpochSeconds) ?: return null
        val homed =
            RingDoor.pick(ring, location, nowEpochSeconds)?.toSet()
                ?: return null
        val spent =
            all.filter { it.spent && it.presentedAt == location && it.voucher.nonce.hex() in homed }
                .maxByOrNull {
                    // getValue throws if a picked nonce is missing from the view, so the view must
                    // cover every row passed to it.
                    view.getValue(it.voucher.nonce.hex()).expiresAt
                } ?: return null
        return Ring(spent.voucher, location)
    }

    /**
     * Mints a voucher from [ring]'s voucher (``null`` without a ring) and stores
     * the result, stamped with the ring's location.
     */
    suspend fun mintInto(ring: Ring?, mint: suspend (ringEntry: Voucher?) -> Voucher): Voucher {
        // mint runs outside the lock and before the store. If it throws, nothing is stored. Under
        // a revoked key the store is skipped silently but the voucher is still returned.
        val voucher = mint(ring?.voucher)
        store(voucher, presentedAt = ring?.location)
        return voucher
    }

    /** A voucher and the location it was presented at. */
    class Ring(val voucher: Voucher, val location: String)

    /**
     * Revokes [skPub] so its vouchers are never stored again, and drops every
     * stored voucher under it. Returns the number of vouchers dropped.
     */
    suspend fun discardKey(skPub: ByteArray): Int =
        mutex.withLock {
            /**
             * The key is recorded even when nothing is dropped, and repeated calls add duplicate
             * entries.
             */
            revokedKeys.add(skPub)
            val all = readAllLocked()
            val kept = all.filterNot { it.voucher.skPub.contentEquals(skPub) }
            /**
             * Skips the DataStore write when no voucher matched.
             */
            if (kept.size < all.size) writeAllLocked(kept)
            all.size - kept.size
        }

    /**
     * Stores [voucher], replacing any entry with the same storage key (that
     * entry keeps its spent flag and location); a new entry is unspent and
     * stamped with [presentedAt].
     *
     * A voucher under a revoked key is ignored silently.
     */
    suspend fun store(voucher: Voucher, presentedAt: String? = null) {
        mutex.withLock {
            if (revokedKeys.any { it.contentEquals(voucher.skPub) }) return@withLock
            val all = readAllLocked()
            val existing = all.firstOrNull { it.voucher.storageKey == voucher.storageKey }
            val fresh =
                existing?.copy(voucher = voucher) ?: StoredVoucherWire(
                    voucher = voucher,
                    spent = false,
                    presentedAt = presentedAt,
                )
            // Drops exactly the matched entry by identity and appends the fresh one last. Since
            // preferences are keyed by storage key, a later entry with the same key overwrites an
            // earlier one.
            writeAllLocked(all.filter { it !== existing } + fresh)
        }
    }

    /** Flags every stored entry with [voucher]'s storage key as spent. */
    suspend fun markSpent(voucher: Voucher) {
        mutex.withLock {
            val all =
                readAllLocked().map {
                    if (it.voucher.storageKey == voucher.storageKey) it.copy(spent = true) else it
                }
            writeAllLocked(all)
        }
    }

    /** Drops every stored voucher whose storage key matches [voucher]'s. */
    suspend fun discard(voucher: Voucher) {
        mutex.withLock {
            val all = readAllLocked().filterNot { it.voucher.storageKey == voucher.storageKey }
            writeAllLocked(all)
        }
    }

    /**
     * Whether a new voucher should be minted for [location] at [nowEpochSeconds]:
     * ``true`` when every stored voucher picked there is spent (or none is stored),
     * ``false`` when nothing can be picked.
     */
    suspend fun needsMint(location: String?, nowEpochSeconds: Long): Boolean {
        val all = mutex.withLock { readAllLocked() }
        val ring = all.map { it.row() }
        val held = RingDoor.pick(ring, location ?: "", nowEpochSeconds) ?: return false
        val heldStored = all.filter { it.voucher.nonce.hex() in held.toSet() }
        // all() on an empty list is true, so a pick that matches no stored voucher asks for a
        // mint.
        return heldStored.all { it.spent }
    }

    /** Drops vouchers more than [PURGE_AFTER_SECONDS] past expiry, except [installed]. */
    private suspend fun purgeLocked(nowEpochSeconds: Long, installed: Voucher?): List<StoredVoucherWire> {
        val all = readAllLocked()
        // Without a view nothing is purged and nothing is written.
        val view = RingDoor.view(all.map { it.row() }, nowEpochSeconds) ?: return all
        val kept =
            all.filter { w ->
                !(nowEpochSeconds - view.getValue(w.voucher.nonce.hex()).expiresAt > PURGE_AFTER_SECONDS && w.voucher.storageKey != installed?.storageKey)
            }
        if (kept.size < all.size) {
            writeAllLocked(kept)
            Timber.i("identity: purged %d voucher(s) past expiry", all.size - kept.size)
        }
        return kept
    }

    /**
     * Reads one snapshot. Entries that fail to decode are left out of the result but stay in the
     * preferences until the next write.
     */
    private suspend fun readAllLocked(): List<StoredVoucherWire> =
        dataStore.data
            .first()
            .asMap()
            .entries
            .filter { it.key.name.startsWith(
                VOUCHER_KEY_PREFIX,
            ) }
            .mapNotNull { (_, value) -> decodeEntry(value) }

    /** One entry, or null: corrupt entries are dropped, not fatal to the rest. */
    private fun decodeEntry(raw: Any?): StoredVoucherWire? {
        val blob = raw as? String ?: return null
        val sealed = runCatching { Base64.getDecoder().decode(blob) }.getOrNull() ?: return null
        val opened = runCatching { sealer.unseal(sealed) }.getOrNull() ?: return null
        val text = opened.decodeToString()
        return runCatching { Json.decodeFromString(StoredVoucherWire.serializer(), text) }.getOrNull()
    }

    private suspend fun writeAllLocked(entries: List<StoredVoucherWire>) {
        // The edit is applied atomically. Every prefixed key is removed first, so any entry
        // missing from entries is gone afterwards.
        dataStore.edit { prefs ->
            prefs.asMap().keys
                .filter { it.name.startsWith(VOUCHER_KEY_PREFIX) }
                .forEach { prefs.remove(it) }
            for (entry in entries) {
                // Sealed after JSON encoding and stored as Base64 because the preference holds a
                // string.
                val blob = Json.encodeToString(StoredVoucherWire.serializer(), entry).encodeToByteArray()
                prefs[
                    stringPreferencesKey(
                        entry.voucher.storageKey,
                    ),
                ] = Base64.getEncoder().encodeToString(sealer.seal(blob))
            }
        }
    }

    private companion object {
        const val VOUCHER_KEY_PREFIX = "com.seldafen.voucher."

        /** How long past its expiry a voucher is kept: 24 h. */
        const val PURGE_AFTER_SECONDS: Long = 86400
    }
}
