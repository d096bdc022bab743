package com.seldafen.tunnel.identity

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import timber.log.Timber

/**
 * The hash of the last register blob, kept in plaintext prefs.
 * Failures are swallowed: a failed load reads as no hash, a failed store is only logged.
 */
class DataStoreRegisterCell(private val dataStore: DataStore<Preferences>) : RegisterCell {
    override suspend fun load(): String? =
        runCatching { dataStore.data.first()[KEY] }.getOrNull()

    override suspend fun store(hash: String?) {
        // Store failures never reach the caller; only the exception class name is logged, never
        // the hash.
        runCatching {
            dataStore.edit { prefs ->
                if (hash == null) prefs.remove(KEY) else prefs[KEY] = hash
            }
        }.onFailure { Timber.w("identity: register cell not written err=%s", it.javaClass.simpleName) }
    }

    private companion object {
        val KEY = stringPreferencesKey("register.hash")
    }
}
