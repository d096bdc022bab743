package com.seldafen.app.paywall

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.seldafen.tunnel.identity.fvpnPreferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * DataStore-backed "paywall already auto-shown" flag.
 *
 * Stores the value the paywall was last auto-shown for.
 *
 * The flag lives in its own `fvpn_paywall` preferences file, created via
 * [fvpnPreferencesDataStore]; the key namespace is `fvpn_paywall.`.
 *
 * All operations swallow errors: a failed read returns null and a failed
 * write is ignored.
 */
class PaywallAutoShownStore(private val dataStore: DataStore<Preferences>) {

    /**
     * Returns null both when nothing was ever written and when the read fails, so callers cannot
     * tell the two apart.
     */
    suspend fun read(): String? = runCatching {
        dataStore.data.first()[KEY]
    }.getOrNull()

    suspend fun write(value: String) {
        // A failed edit is dropped silently; the caller gets no signal and a later read may still
        // return the old value.
        runCatching {
            dataStore.edit { prefs -> prefs[KEY] = value }
        }
    }

    companion object {
        private val KEY = stringPreferencesKey("fvpn_paywall.auto_shown")
        private const val FILE_NAME = "fvpn_paywall"

        @Volatile
        private var shared: DataStore<Preferences>? = null

        fun forApp(context: Context): PaywallAutoShownStore {
            // Double-checked locking makes every store share one DataStore for this file.
            // DataStore does not allow two active instances on the same file.
            val ds = shared ?: synchronized(this) {
                shared ?: fvpnPreferencesDataStore {
                    // The application context is used so the cached singleton does not hold on to
                    // an Activity.
                    context.applicationContext.preferencesDataStoreFile(
                        FILE_NAME,
                    )
                }.also { shared = it }
            }
            return PaywallAutoShownStore(ds)
        }
    }
}
