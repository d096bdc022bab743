/*
 * Persists diagnostic state in a Preferences DataStore: four ticket keys plus a deadline for the
 * extra-detail window. forApp builds one process-wide DataStore over the fvpn_diag file and wraps
 * it in a fresh DiagStore per call, so all instances share it.
 */
package com.seldafen.app.diag

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.seldafen.tunnel.identity.fvpnPreferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The diagnostic feature's own persisted state: the most recent upload ticket and the
 * extra-detail capture window.
 *
 * Built on the shared [fvpnPreferencesDataStore] entry point; one store instance is kept per
 * process.
 */
class DiagStore(private val dataStore: DataStore<Preferences>) {
    /**
     * Emits null until a deadline is armed; DetailWindow.isActive turns it into open or closed.
     */
    val extraDetailDeadlineEpochSeconds: Flow<Long?> =
        dataStore.data.map { it[DETAIL_DEADLINE_KEY] }

    /**
     * Removes the four ticket keys in one edit; the deadline stays.
     */
    suspend fun clearLastTicket() {
        dataStore.edit {
            it.remove(CODE_KEY)
            it.remove(EXPIRES_KEY)
            it.remove(TAG_KEY)
            it.remove(URL_KEY)
        }
    }

    /**
     * Takes an absolute deadline, e.g. DetailWindow.deadline(1000) gives 2800.
     */
    suspend fun armExtraDetail(deadlineEpochSeconds: Long) {
        dataStore.edit { it[DETAIL_DEADLINE_KEY] = deadlineEpochSeconds }
    }

    companion object {
        private const val FILE_NAME = "fvpn_diag"

        private val CODE_KEY = stringPreferencesKey("fvpn_diag.last_ticket.code")
        private val EXPIRES_KEY = longPreferencesKey("fvpn_diag.last_ticket.expires_at")
        private val TAG_KEY = stringPreferencesKey("fvpn_diag.last_ticket.upload_tag")
        private val URL_KEY = stringPreferencesKey("fvpn_diag.last_ticket.upload_url")
        private val DETAIL_DEADLINE_KEY =
            longPreferencesKey("fvpn_diag.extra_detail_deadline")

        @Volatile
        private var shared: DataStore<Preferences>? = null

        fun forApp(context: Context): DiagStore {
            // The volatile read skips the lock once set; the recheck inside synchronized stops two
            // threads opening two DataStores on one file.
            val store = shared ?: synchronized(this) {
                shared ?: fvpnPreferencesDataStore(
                    file = { context.applicationContext.preferencesDataStoreFile(FILE_NAME) },
                ).also { shared = it }
            }
            return DiagStore(store)
        }
    }
}
