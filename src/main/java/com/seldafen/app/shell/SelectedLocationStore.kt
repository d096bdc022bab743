package com.seldafen.app.shell

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.seldafen.tunnel.identity.fvpnPreferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Persists the user's selected [SelectedLocation] id across launches. Backed by its
 * own Preferences DataStore file `fvpn_selected_location`.
 *
 * [forApp] hands out instances backed by one process-wide DataStore, created lazily
 * on first use.
 */
public class SelectedLocationStore(
    private val dataStore: DataStore<Preferences>,
) {
    /** Flow of the persisted id, or null when none has been selected yet. */
    public val selectedLocationId: Flow<String?> =
        dataStore.data.map { it[LOCATION_ID_KEY] }

    /** Records [id] as the user's selected location. */
    public suspend fun setSelectedLocationId(id: String) {
        // edit suspends until the new value is written, so the id is stored once this returns.
        dataStore.edit { it[LOCATION_ID_KEY] = id }
    }

    /** Clears any persisted selection (e.g. an id that no longer exists in the canonical list). */
    public suspend fun clear() {
        dataStore.edit { it.remove(LOCATION_ID_KEY) }
    }

    /**
     * Returns the persisted id iff it still exists in the current canonical list
     * ([listed]), else clears it and returns null — a removed/renamed location must not
     * linger. [listed] marks canonical membership at the call site.
     */
    public suspend fun restorable(listed: suspend (String) -> Boolean): String? {
        // Reads the current value once; with nothing stored, listed is never called.
        val persisted = selectedLocationId.first() ?: return null
        // A stale id is removed here, so later restores return null without checking it again.
        return if (listed(persisted)) persisted else run {
            clear()
            null
        }
    }

    public companion object {
        /** On-disk DataStore name. */
        private const val FILE_NAME: String = "fvpn_selected_location"

        /** DataStore key for the persisted selected id. */
        internal val LOCATION_ID_KEY: Preferences.Key<String> =
            stringPreferencesKey("$FILE_NAME.id")

        /** The process-wide shared DataStore backing [forApp]. */
        @Volatile
        private var shared: DataStore<Preferences>? = null

        /** App-lifetime, process-wide instance. */
        public fun forApp(context: Context): SelectedLocationStore {
            // Double-checked locking: the volatile read skips the lock once created, and the
            // recheck inside stops two DataStores opening the same file, which DataStore rejects.
            val store = shared ?: synchronized(this) {
                shared ?: fvpnPreferencesDataStore {
                    // The application context is used so the shared store, which lives for the
                    // process, does not hold onto an Activity.
                    context.applicationContext.preferencesDataStoreFile(FILE_NAME)
                }.also { shared = it }
            }
            // Every call returns a new wrapper, but all wrappers share one DataStore and see the
            // same value.
            return SelectedLocationStore(store)
        }
    }
}
