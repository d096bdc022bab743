package com.seldafen.app.account

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** The process-wide DataStore of the account number; the delegate keeps one per file. */
private val Context.accountNumberPreferences: DataStore<Preferences>
    by preferencesDataStore(name = "fvpn_account_number")

/** The DataStore backing [AccountNumberStore], on the application context. */
fun Context.accountNumberDataStore(): DataStore<Preferences> =
    applicationContext.accountNumberPreferences

/**
 * The account number this device is linked with, and a `pending` number held while a number
 * change is between prepare and the server's confirmed commit.
 */
class AccountNumberStore(private val dataStore: DataStore<Preferences>) {

    /** The stored number, or null when none is held. */
    suspend fun load(): String? = dataStore.data.first()[NUMBER_KEY]

    suspend fun save(number: String) {
        dataStore.edit { it[NUMBER_KEY] = number }
    }

    suspend fun clear() {
        dataStore.edit { it.remove(NUMBER_KEY) }
    }

    /** The number a change has prepared but not yet confirmed, or null. */
    suspend fun loadPending(): String? = dataStore.data.first()[PENDING_KEY]

    suspend fun savePending(number: String) {
        dataStore.edit { it[PENDING_KEY] = number }
    }

    suspend fun clearPending() {
        dataStore.edit { it.remove(PENDING_KEY) }
    }

    /** Makes the pending number the stored one in one edit; nothing happens without one. */
    suspend fun promotePending() {
        dataStore.edit { prefs ->
            prefs[PENDING_KEY]?.let { pending ->
                prefs[NUMBER_KEY] = pending
                prefs.remove(PENDING_KEY)
            }
        }
    }

    private companion object {
        val NUMBER_KEY = stringPreferencesKey("fvpn_account.number")
        val PENDING_KEY = stringPreferencesKey("fvpn_account.pending_number")
    }
}
