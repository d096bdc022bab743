/*
 * Packs a snapshot, connect guess, apparent IP result and any location switch or refusal notice
 * into one ConnectSnapshotBundle, passing each value through unchanged.
 */
package com.seldafen.app.connect

import com.seldafen.app.locations.LocationSwitch
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.app.shell.ConnectOptimism

internal fun bundleFromSnapshots(
    snapshot: AppSnapshot,
    guess: ConnectOptimism.Guess,
    apparentIp: ApparentIpResult,
    switch: LocationSwitch.Switch?,
    switchRefusedNotice: String?,
): ConnectSnapshotBundle = ConnectSnapshotBundle(snapshot, guess, apparentIp, switch, switchRefusedNotice)
