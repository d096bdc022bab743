package com.seldafen.tunnel.identity

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.File

/** The tunnel identity store's file, in device-protected storage. */
private const val IDENTITY_FILE = "fvpn_identity"

/** Stores built so far, by absolute file path: DataStore refuses two live instances on one file. */
private val stores = HashMap<String, DataStore<Preferences>>()

/** The preferences DataStore on [file]; every call for the same file returns the same instance. */
fun fvpnPreferencesDataStore(file: () -> File): DataStore<Preferences> {
    val target = file()
    return synchronized(stores) {
        stores.getOrPut(target.absolutePath) { PreferenceDataStoreFactory.create(produceFile = { target }) }
    }
}

/**
 * The tunnel's own identity store, kept in device-protected storage so that it can be read
 * before the user first unlocks the device (boot and always-on starts).
 */
fun deviceProtectedIdentityDataStore(context: Context): DataStore<Preferences> =
    fvpnPreferencesDataStore {
        context.createDeviceProtectedStorageContext().preferencesDataStoreFile(IDENTITY_FILE)
    }
