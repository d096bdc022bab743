package com.seldafen.tunnel.identity

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

// Matches access-ladder key names such as access_<name>_packed, _gen or _reconciled.
private val LADDER_KEY = Regex("""access_.+_(packed|gen|reconciled)""")

/**
 * True when a preferences key name is a legacy access key: either "engine_reach"
 * or an access-ladder key matched by [LADDER_KEY].
 */
fun isLegacyAccessKey(name: String): Boolean =
    name == "engine_reach" || LADDER_KEY.matches(name)

/** Deletes every legacy access key from [dataStore], ignoring any failure. */
suspend fun purgeLegacyAccessKeys(dataStore: DataStore<Preferences>) {
    // Failures are dropped; since an edit commits atomically, a failed purge leaves every key in
    // place.
    runCatching {
        // filter copies the matching keys first, so removals never change the map being iterated.
        dataStore.edit { prefs ->
            prefs.asMap().keys
                .filter { isLegacyAccessKey(it.name) }
                .forEach { prefs.remove(it) }
        }
    }
}
