package com.seldafen.app.onboarding

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.seldafen.tunnel.identity.fvpnPreferencesDataStore
import com.seldafen.tunnel.service.dataUseAcceptedFlow
import com.seldafen.tunnel.service.recordDataUseAccepted
import com.seldafen.tunnel.service.sharedTunnelPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Onboarding state across cold starts: whether data use was accepted and whether the user
 * passed the notification-permission moment, kept in the app-local `fvpn_onboarding` file.
 *
 * Data-use acceptance is read from and recorded through [dataUseStore] (see
 * [dataUseAcceptedFlow] and [recordDataUseAccepted]); the app-owned flags live in [dataStore].
 * When no [dataUseStore] is given, [dataStore] is used for both.
 */
class OnboardingStore(
    private val dataStore: DataStore<Preferences>,
    private val dataUseStore: DataStore<Preferences> = dataStore,
) {

    /**
     * Whether data use was accepted. Each emission keeps [lastAccepted] current.
     */
    val dataUseAccepted: Flow<Boolean> =
        dataUseAcceptedFlow(dataUseStore).onEach { lastAccepted = it }

    /**
     * Missing key reads as false, so a fresh install reports not requested.
     */
    val notificationPermissionRequested: Flow<Boolean> = dataStore.data
        .map { prefs -> prefs[NOTIFICATION_PERMISSION_REQUESTED_KEY] ?: false }

    /** Whether the notification offer was dismissed. */
    val notificationOfferDismissed: Flow<Boolean> = dataStore.data
        .map { prefs -> prefs[NOTIFICATION_OFFER_DISMISSED_KEY] ?: false }

    /** Last month key for which the backup warning was shown; `0` if never. */
    val backupWarnedMonth: Flow<Long> = dataStore.data
        .map { prefs -> prefs[BACKUP_WARNED_MONTH_KEY] ?: 0L }

    /**
     * Overwrites any earlier value, whether larger or smaller.
     */
    suspend fun setBackupWarnedMonth(monthKey: Long) {
        dataStore.edit { prefs -> prefs[BACKUP_WARNED_MONTH_KEY] = monthKey }
    }

    suspend fun setDataUseAccepted() {
        // Persist the acceptance, then update the cached value without waiting for the flow.
        recordDataUseAccepted(dataUseStore)
        // Set only after the write returns, so a failed write leaves the process-wide cache
        // unchanged for every instance.
        lastAccepted = true
    }

    /**
     * One-way flag: nothing here sets it back to false.
     */
    suspend fun setNotificationPermissionRequested() {
        dataStore.edit { prefs -> prefs[NOTIFICATION_PERMISSION_REQUESTED_KEY] = true }
    }

    suspend fun setNotificationOfferDismissed() {
        dataStore.edit { prefs -> prefs[NOTIFICATION_OFFER_DISMISSED_KEY] = true }
    }

    companion object {
        private const val FILE_NAME = "fvpn_onboarding"

        /**
         * These key strings are what is stored on disk; renaming one makes earlier saved values
         * unreadable.
         */
        private val NOTIFICATION_PERMISSION_REQUESTED_KEY =
            booleanPreferencesKey("fvpn_onboarding.notification_rationale_shown")

        private val NOTIFICATION_OFFER_DISMISSED_KEY =
            booleanPreferencesKey("fvpn_onboarding.notification_offer_dismissed")

        private val BACKUP_WARNED_MONTH_KEY =
            longPreferencesKey("fvpn_onboarding.backup_warned_month")

        /**
         * One datastore instance per process for `fvpn_onboarding`: multiple active `DataStore`s
         * over the same file are not allowed.
         */
        @Volatile
        private var shared: DataStore<Preferences>? = null

        /** Last known data-use acceptance in this process — see [dataUseAccepted]. */
        @Volatile
        internal var lastAccepted = false

        fun forApp(context: Context): OnboardingStore {
            // Second null check under the lock stops two racing threads from each opening a
            // DataStore over the same file; @Volatile makes the published instance visible to the
            // unlocked first check.
            val dataStore = shared ?: synchronized(this) {
                shared ?: fvpnPreferencesDataStore {
                    context.applicationContext.preferencesDataStoreFile(FILE_NAME)
                }.also { shared = it }
            }
            // Each call returns a new wrapper, but app flags always go through the single shared
            // instance, while acceptance uses the tunnel preferences.
            return OnboardingStore(dataStore, sharedTunnelPreferences(context))
        }
    }
}
