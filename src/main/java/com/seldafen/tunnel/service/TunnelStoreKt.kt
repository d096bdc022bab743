@file:JvmName("TunnelStoreKt")

package com.seldafen.tunnel.service

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit

import com.seldafen.tunnel.identity.deviceProtectedIdentityDataStore

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Volatile so a store published by one thread is seen by others on the unlocked fast path.
 */
@Volatile
private var shared: DataStore<Preferences>? = null

/**
 * Persisted key name: renaming it makes existing acknowledgements read back as false.
 */
internal val DATA_USE_ACCEPTED_KEY = booleanPreferencesKey("fvpn.tunnel.service.data_use_accepted")

/** Lazily creates the single device-protected store, built from the application context. */
internal fun sharedTunnelDataStore(context: Context): DataStore<Preferences> =
    shared ?: synchronized(TunnelStore::class.java) {
        // Re-checked under the lock so racing callers never build a second store over the same
        // file. The application context avoids holding an Activity or Service alive.
        shared ?: deviceProtectedIdentityDataStore(context.applicationContext).also { shared = it }
    }

/** The shared device-protected store. */
internal fun sharedTunnelPreferences(context: Context): DataStore<Preferences> =
    sharedTunnelDataStore(context)

/** Emits whether the data-use disclosure has been acknowledged; `false` if the store can't be read. */
internal fun dataUseAcceptedFlow(dataStore: DataStore<Preferences>): Flow<Boolean> =
    dataStore.data
        .map { preferences -> preferences[DATA_USE_ACCEPTED_KEY] ?: false }
        .catch { error -> if (error is IOException) emit(false) else throw error }

/** Persists the data-use-disclosure acknowledgement. */
internal suspend fun recordDataUseAccepted(dataStore: DataStore<Preferences>) {
    dataStore.edit { preferences -> preferences[DATA_USE_ACCEPTED_KEY] = true }
}
