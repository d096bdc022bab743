package com.seldafen.tunnel.service

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.door.SettingsDoor
import com.seldafen.tunnel.identity.TunnelIdentity
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Gate to the persisted [TunnelSettings]. The settings live in the shared tunnel
 * DataStore under their own key; route-hints are delegated to [TunnelIdentity].
 */
object TunnelSettingsGateway {

    /**
     * This string is the on-disk key; renaming it leaves existing stored settings unread.
     */
    private val KEY = stringPreferencesKey("fvpn.tunnel.settings")

    /**
     * The persisted settings, live. The stored value is decoded via [SettingsDoor];
     * a storage read error ([IOException]) degrades to defaults rather than
     * propagating into collectors.
     */
    fun settings(context: Context): Flow<TunnelSettings> =
        settings(sharedTunnelDataStore(context))

    /** The persisted settings, read once. */
    suspend fun current(context: Context): TunnelSettings = settings(context).first()

    /** The route-hints opt-out flag, live. */
    fun routeHintsOff(context: Context): Flow<Boolean> =
        TunnelIdentity.of(context).routeHintsOffFlow

    /** Persists the route-hints opt-out flag. */
    suspend fun setRouteHintsOff(context: Context, off: Boolean) {
        TunnelIdentity.of(context).setRouteHintsOff(off)
    }

    /**
     * Read-modify-write of the settings: [transform] sees the decoded current value
     * inside one `edit` transaction and its result is persisted. Returns the saved value.
     */
    suspend fun update(
        context: Context,
        transform: (TunnelSettings) -> TunnelSettings,
    ): TunnelSettings = update(sharedTunnelDataStore(context), transform)

    /** Persists [settings] (replacing the stored value). */
    suspend fun write(context: Context, settings: TunnelSettings) {
        // Going through update keeps a full replacement serialized with concurrent
        // read-modify-writes.
        update(context) { settings }
    }

    /** Wipes the carrier memory kept in the shared tunnel store. */
    suspend fun wipeCarrierMemory(context: Context) {
        TunnelStore(sharedTunnelDataStore(context)).wipeCarrierMemory()
    }

    // ── store-level logic behind the Context adapters.

    internal fun settings(dataStore: DataStore<Preferences>): Flow<TunnelSettings> =
        dataStore.data
            .map { SettingsDoor.decode(it[KEY]) }
            .catch { e -> if (e is IOException) emit(TunnelSettings()) else throw e }
            .distinctUntilChanged()

    internal suspend fun update(
        dataStore: DataStore<Preferences>,
        transform: (TunnelSettings) -> TunnelSettings,
    ): TunnelSettings {
        // This default is never returned: edit either runs the block, which assigns it, or throws.
        var written: TunnelSettings = TunnelSettings()
        // Decoding inside the edit block means transform sees the value current at commit time, so
        // concurrent updates run one after another instead of overwriting each other.
        dataStore.edit { prefs ->
            val next = transform(SettingsDoor.decode(prefs[KEY]))
            // edit returns Preferences, not settings, so the saved value is captured here for the
            // caller.
            written = next
            prefs[KEY] = next.encode()
        }
        return written
    }
}
