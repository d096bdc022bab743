package com.seldafen.app.account

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.seldafen.tunnel.identity.fvpnPreferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * The account number on this device, and a pending number of a change not yet settled
 * (see [NumberChangeController]). Backed by the DataStore file `fvpn_account_number`.
 */
class AccountNumberStore(
    private val dataStore: DataStore<Preferences>,
) {
    /** The stored account number, or null when none is stored. */
    suspend fun load(): String? = dataStore.data.first()[NUMBER_KEY]

    suspend fun save(number: String) {
        dataStore.edit { it[NUMBER_KEY] = number }
    }

    suspend fun clear() {
        dataStore.edit { it.remove(NUMBER_KEY) }
    }

    /** The number of a change whose commit has not been settled, or null. */
    suspend fun loadPending(): String? = dataStore.data.first()[PENDING_KEY]

    suspend fun savePending(number: String) {
        dataStore.edit { it[PENDING_KEY] = number }
    }

    suspend fun clearPending() {
        dataStore.edit { it.remove(PENDING_KEY) }
    }

    /** Makes the pending number the stored one, in one edit; does nothing without a pending number. */
    suspend fun promotePending() {
        dataStore.edit { prefs ->
            val pending = prefs[PENDING_KEY] ?: return@edit
            prefs[NUMBER_KEY] = pending
            prefs.remove(PENDING_KEY)
        }
    }

    internal companion object {
        const val FILE_NAME = "fvpn_account_number"
        val NUMBER_KEY = stringPreferencesKey("$FILE_NAME.number")
        val PENDING_KEY = stringPreferencesKey("$FILE_NAME.pending")

        /** DataStore allows one active instance per file, so every caller shares this one. */
        @Volatile
        var shared: DataStore<Preferences>? = null
    }
}

/** The process-wide DataStore behind [AccountNumberStore]. */
fun Context.accountNumberDataStore(): DataStore<Preferences> =
    AccountNumberStore.shared ?: synchronized(AccountNumberStore) {
        AccountNumberStore.shared ?: fvpnPreferencesDataStore {
            applicationContext.preferencesDataStoreFile(AccountNumberStore.FILE_NAME)
        }.also { AccountNumberStore.shared = it }
    }
