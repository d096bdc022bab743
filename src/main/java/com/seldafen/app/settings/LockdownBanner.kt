package com.seldafen.app.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStoreFile
import com.seldafen.tunnel.identity.fvpnPreferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Stored "the lockdown explainer has been dismissed / acknowledged" flag, kept in the
 * `fvpn_app_settings` preferences DataStore. DataStore allows only one instance per file, so the
 * process-wide handle is created once and shared.
 *
 * A single boolean: once the user has seen/acknowledged the lockdown explainer banner it stays
 * dismissed ([markShown]).
 */
object LockdownBanner {
    /**
     * Volatile so the lock-free first read in store sees an instance another thread published, not
     * a stale null.
     */
    @Volatile
    private var shared: DataStore<Preferences>? = null

    private val KEY_SHOWN = booleanPreferencesKey("fvpn.app.settings.lockdown_banner_shown")

    private fun store(context: Context): DataStore<Preferences> =
        shared ?: synchronized(this) {
            // Checked again under the lock because two threads can both pass the first check, and
            // a second DataStore on the same file would be rejected. The application context keeps
            // the shared handle from holding an Activity.
            shared ?: fvpnPreferencesDataStore {
                context.applicationContext.preferencesDataStoreFile("fvpn_app_settings")
            }.also {
                shared = it
            }
        }

    /** True once the user has dismissed/acknowledged the lockdown explainer banner. */
    fun shown(context: Context): Flow<Boolean> =
        store(context).data.map { it[KEY_SHOWN] ?: false }
            .catch { if (it is IOException) emit(false) else throw it }

    /** Marks the explainer banner as dismissed/seen — it stays hidden from then on. */
    suspend fun markShown(context: Context) {
        runCatching {
            store(context).edit { it[KEY_SHOWN] = true }
        }
        // A failure to persist "shown" is non-fatal: the banner simply may show again later
        // rather than the process crashing.
    }
}
