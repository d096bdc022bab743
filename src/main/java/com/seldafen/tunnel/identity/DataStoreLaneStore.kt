package com.seldafen.tunnel.identity

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.seldafen.jni.FvpnObs
import com.seldafen.tunnel.service.TunnelStore
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * [com.seldafen.jni.FvpnObs]'s lane state store, backed by a Preferences DataStore.
 *
 *  - **Sealed.** The blob is stored sealed by [Sealer]; base64 because Preferences is typed
 *    key-values.
 *  - **Bound.** A save only lands while the stored carrier epoch still matches the one it was
 *    given ([TunnelStore.carrierEpoch]).
 *
 * Synchronous: every call blocks with `runBlocking`. Every failure is swallowed into the
 * fresh-observer result (no blob, epoch 0, not written).
 */
class DataStoreLaneStore(
    private val dataStore: DataStore<Preferences>,
    private val sealer: Sealer,
) : LaneStore {
    private val key = stringPreferencesKey("fvpn.lane.s")

    override fun load(nowSeconds: Long): String? =
        runCatching {
            // A missing key returns null from load; bad base64, a failed unseal or a throw from
            // loadBlob also end as null.
            val encoded = runBlocking { dataStore.data.first()[key] } ?: return null
            val blob = sealer.unseal(Base64.getDecoder().decode(encoded)).decodeToString()
            FvpnObs.loadBlob(blob, nowSeconds)
        }.getOrNull()

    /**
     * Reads the epoch from this same DataStore, the value save later compares against; a failed
     * read gives 0.
     */
    override fun epoch(): Int =
        runCatching { runBlocking { TunnelStore(dataStore).carrierEpoch() } }.getOrDefault(0)

    override fun save(blob: String, epoch: Int): Boolean =
        runCatching {
            val encoded = Base64.getEncoder().encodeToString(sealer.seal(blob.toByteArray()))
            var written = false
            runBlocking {
                // Check and write run in one edit, so no other edit of this DataStore slips
                // between them; a missing epoch counts as 0.
                dataStore.edit { prefs ->
                    // Written only if the stored epoch still matches the caller's epoch.
                    written = (prefs[TunnelStore.EPOCH_KEY] ?: 0) == epoch
                    if (written) prefs[key] = encoded
                }
            }
            written
        }.getOrDefault(false)
}
