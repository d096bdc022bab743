package com.seldafen.tunnel.identity

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit

import com.seldafen.tunnel.service.TunnelRuntime

import java.util.Base64

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import timber.log.Timber

/**
 * Holds the device's [MachineKey].
 *
 * Only the seed is persisted, sealed by [sealer] and Base64-encoded in [dataStore]. The key is
 * derived from it with [keyFromSeed] and cached in memory. [keyFromSeed], [generateKey] and
 * [derivedSeed] are injectable; the defaults use [MachineKey.Companion] and no derived seed.
 */
class MachineKeyStore(
    private val dataStore: DataStore<Preferences>,
    private val sealer: Sealer,
    private val keyFromSeed: (ByteArray) -> MachineKey = MachineKey.Companion::from,
    private val generateKey: () -> MachineKey = MachineKey.Companion::generate,
    private val derivedSeed: () -> ByteArray? = { null },
) {
    // Volatile so the lock-free read in load sees a key written by another coroutine under the
    // mutex.
    @Volatile
    private var cached: MachineKey? = null
    private val mutex = Mutex()

    /**
     * Returns the cached key, or resolves it once under [mutex]: from the stored sealed seed,
     * else from [derivedSeed], else from [generateKey]. A key not read from the store is
     * persisted. The resolved key is cached and its device hash published.
     */
    suspend fun load(): MachineKey {
        cached?.let { return it }
        return mutex.withLock {
            // Checked again because another caller may have resolved the key while this one waited
            // for the lock.
            cached?.let { return@withLock it }
            val key = readSealedSeed()
                ?.let { sealed ->
                    val seed = runCatching { sealer.unseal(sealed) }.getOrNull()
                    // A seal or seed that fails to unseal or derive gives null, so a new key is
                    // resolved and overwrites the stored seed.
                    seed?.let { runCatching { keyFromSeed(it) }.getOrNull() }
                }
                ?: derivedSeed()?.let { seed -> runCatching { keyFromSeed(seed) }.getOrNull()?.also { persist(it) } }
                ?: generateKey().also { persist(it) }
            cached = key
            TunnelRuntime.publishDeviceHash(key.deviceHash)
            key
        }
    }

    private suspend fun readSealedSeed(): ByteArray? {
        val encoded = dataStore.data.first()[SEED_KEY] ?: return null
        // Malformed Base64 counts as no stored seed.
        return runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
    }

    private suspend fun persist(key: MachineKey) {
        try {
            val sealed = sealer.seal(key.seed)
            dataStore.edit { prefs -> prefs[SEED_KEY] = Base64.getEncoder().encodeToString(sealed) }
        } catch (t: Throwable) {
            // Best-effort: a persistence failure is only logged; the in-memory key still serves
            // this process. Log by class only (never key bytes).
            Timber.e("identity: failed to persist machine key seed err=%s", t::class.java.simpleName)
        }
    }

    private companion object {
        /**
         * Renaming this key orphans stored seeds, so a fresh key gets generated.
         */
        val SEED_KEY = stringPreferencesKey("mk_seed_sealed")
    }
}
