/*
 * Holds one consistent set of connect-screen inputs together; `switch` and `switchRefusedNotice`
 * are nullable and may be absent.
 */
package com.seldafen.app.connect

import com.seldafen.app.locations.LocationSwitch
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.app.shell.ConnectOptimism

internal data class ConnectSnapshotBundle(
    val snapshot: AppSnapshot,
    val guess: ConnectOptimism.Guess,
    val apparentIp: ApparentIpResult,
    val switch: LocationSwitch.Switch?,
    val switchRefusedNotice: String?
)
