/*
 * Persists the mesh keypairs, a session credential, a selection string, two flags and a map of
 * notice claims as string entries in a Preferences DataStore. Every accessor goes through read and
 * write, which catch failures: a failed read gives null and a failed write is only logged, so
 * callers see missing data rather than exceptions. Private keys are sealed and then
 * Base64-encoded, while public keys and the credential are only Base64-encoded.
 */
package com.seldafen.tunnel.mesh

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.seldafen.tunnel.identity.Sealer
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import timber.log.Timber

/**
 * Mesh key and session persistence in DataStore. Private keys are sealed at rest via [Sealer];
 * public keys, the session credential and the offered/on flags are stored plain. Key creation
 * and notice claims run under [mutex].
 */
class MeshStore(
    private val dataStore: DataStore<Preferences>,
    private val sealer: Sealer,
    private val newPair: () -> Pair<ByteArray, ByteArray>,
) {
    private val mutex = Mutex()

    /**
     * Only the exact value "1" reads as true, and an absent entry reads as false.
     */
    suspend fun isOn(): Boolean = read(KEY_ON) == "1"

    /**
     * False removes the entry instead of storing a value, so "off" and "never set" look the same.
     */
    suspend fun setOn(on: Boolean) = write(KEY_ON, if (on) "1" else null)

    suspend fun offered(): Boolean = read(KEY_OFFERED) == "1"

    suspend fun setOffered(offered: Boolean) = write(KEY_OFFERED, if (offered) "1" else null)

    /** Both keypairs, generating + persisting on first call. */
    suspend fun keysOrCreate(): MeshKeys = mutex.withLock {
        // Because keys() also returns null when any one entry is missing or fails to decode, a
        // single bad entry makes this regenerate and overwrite all four.
        keys() ?: run {
            val (meshSk, meshPk) = newPair()
            val (noteSk, notePk) = newPair()
            // Each write is a separate edit. If the process stops partway, keys() later sees an
            // incomplete set and returns null, so the next call creates fresh pairs.
            write(KEY_MESH_SK, b64(sealer.seal(meshSk)))
            write(KEY_NOTE_SK, b64(sealer.seal(noteSk)))
            write(KEY_MESH_PK, b64(meshPk))
            write(KEY_NOTE_PK, b64(notePk))
            MeshKeys(meshSk, meshPk, noteSk, notePk)
        }
    }

    /** Both keypairs, or null when absent or undecryptable (corrupt → caller regenerates). */
    suspend fun keys(): MeshKeys? = runCatching {
        // runCatching is inline, so each `return null` exits keys() directly. Errors from unseal
        // or Base64 decoding are caught and also yield null.
        val meshSk = sealer.unseal(unb64(read(KEY_MESH_SK) ?: return null))
        val noteSk = sealer.unseal(unb64(read(KEY_NOTE_SK) ?: return null))
        val meshPk = unb64(read(KEY_MESH_PK) ?: return null)
        val notePk = unb64(read(KEY_NOTE_PK) ?: return null)
        MeshKeys(meshSk, meshPk, noteSk, notePk)
    }.getOrNull()

    /**
     * Text that is not valid Base64 gives null instead of throwing.
     */
    suspend fun credential(): ByteArray? = read(KEY_CREDENTIAL)?.let {
        runCatching { unb64(it) }.getOrNull()
    }

    suspend fun setCredential(credential: ByteArray) = write(KEY_CREDENTIAL, b64(credential))

    suspend fun selection(): String? = read(KEY_SELECTION)

    suspend fun setSelection(selection: String?) = write(KEY_SELECTION, selection)

    /** Returns true the first time [key] is claimed within [windowSeconds], recording the claim;
     *  false while an earlier claim is still inside the window. */
    suspend fun claimNotice(
        key: String,
        nowSeconds: Long,
        windowSeconds: Long = NOTICE_WINDOW_SECONDS,
    ): Boolean = mutex.withLock {
        // A missing or undecodable map is treated as empty, which makes every key claimable again.
        val current =
            read(KEY_NOTICES)
                ?.let { runCatching { json.decodeFromString(strikes, it) }.getOrNull() }
                .orEmpty()
        // With the 1800-second window, a claim stored at 1000 is still live at 2799 (1799 < 1800),
        // so the call returns false. At 2800 the claim is dropped and the key can be claimed
        // again.
        val live = current.filterValues { nowSeconds - it < windowSeconds }
        if (live.containsKey(key)) {
            false
        } else {
            // Expired entries are pruned only here. A false result writes nothing.
            write(KEY_NOTICES, json.encodeToString(strikes, live + (key to nowSeconds)))
            true
        }
    }

    /** Removes keys (public + private), credential and selection; leaves the offered/on flags
     *  untouched. */
    suspend fun wipe() {
        // The stored notice claims are also kept.
        listOf(KEY_MESH_SK, KEY_NOTE_SK, KEY_MESH_PK, KEY_NOTE_PK, KEY_CREDENTIAL, KEY_SELECTION)
            .forEach { write(it, null) }
    }

    /**
     * Each call reads a fresh snapshot with first(), so values are not cached between calls.
     */
    private suspend fun read(key: String): String? =
        runCatching { dataStore.data.first()[stringPreferencesKey(key)] }.getOrNull()

    private suspend fun write(key: String, value: String?) {
        runCatching {
            dataStore.edit {
                val k = stringPreferencesKey(key)
                // A null value deletes the key rather than storing an empty string.
                if (value == null) it.remove(k) else it[k] = value
            }
        }.onFailure { Timber.tag("NE").e("[NET] mesh: store write failed err=%s", it.javaClass.simpleName) }
    }

    companion object {
        private const val KEY_ON = "fvpn.mesh.on"
        private const val KEY_OFFERED = "fvpn.mesh.offered"
        private const val KEY_MESH_SK = "fvpn.mesh.mesh_sk_sealed"
        private const val KEY_NOTE_SK = "fvpn.mesh.note_sk_sealed"
        private const val KEY_MESH_PK = "fvpn.mesh.mesh_pk"
        private const val KEY_NOTE_PK = "fvpn.mesh.note_pk"
        private const val KEY_CREDENTIAL = "fvpn.mesh.credential"
        private const val KEY_SELECTION = "fvpn.mesh.selection"
        private const val KEY_NOTICES = "fvpn.mesh.notice_told"
        /**
         * The window is 1800 seconds, which is 30 minutes.
         */
        const val NOTICE_WINDOW_SECONDS = 1800L
        private val json =
            Json {
                ignoreUnknownKeys = true
            }
        /**
         * Serializes the claim map from each claim key to its claim time in seconds.
         */
        private val strikes = MapSerializer(String.serializer(), Long.serializer())

        fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)
    }
}
