/*
 * Holds, as one immutable value, everything the Settings screen shows: saved tunnel settings,
 * queued changes, connection and host status, errors, lockdown and hop data, and boot and network
 * toggles. Being a data class, a new state comes from copy, and equality compares every field.
 */
package com.seldafen.app.settings

import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.door.HopOffer

/** The Settings screen's whole state. */
data class SettingsUiState(
    val tunnelSettings: TunnelSettings,
    val pending: List<TunnelSettings.PendingChange>,
    val connection: ConnectionState,
    val status: TunnelHostStatus,
    val saveError: String?,
    val reconnectOutcome: SettingsPresenter.ReconnectOutcome?,
    val showLockdownBanner: Boolean,
    val lockdown: LockdownStatus,
    val hopOffer: List<HopOffer>,
    val connectOnBoot: Boolean,
    val noticeConsent: NoticeConsentState = NoticeConsentState.ON,
    val networkAware: Boolean = true,
    val autoConnectOn: Boolean = false,
) {
    companion object {
        /**
         * Starting state built from a default TunnelSettings, an idle and disconnected connection,
         * no error or outcome, both lockdown values null, and the defaults of notice consent ON,
         * network-aware on and auto-connect off.
         */
        val EMPTY: SettingsUiState = SettingsUiState(
            tunnelSettings = TunnelSettings(),
            pending = emptyList(),
            connection = ConnectionState.Idle,
            status = TunnelHostStatus.DISCONNECTED,
            saveError = null,
            reconnectOutcome = null,
            showLockdownBanner = false,
            lockdown = LockdownStatus(null, null),
            hopOffer = emptyList(),
            connectOnBoot = false,
        )
    }
}
