package com.seldafen.app.connect

import com.seldafen.app.account.AccountPresenter
import com.seldafen.app.account.Entitlement
import com.seldafen.app.account.TrustState
import com.seldafen.app.registry.AppRegistry
import com.seldafen.core.state.BackupRouteFacts
import com.seldafen.core.state.HealthEntry
import com.seldafen.core.state.HealthSnapshot
import com.seldafen.core.state.RepairPresentation.TileKind
import com.seldafen.core.wire.ReasonCode

/**
 * Holds no state, but [blocked] reads the clock, so the same arguments can give different tiles
 * over time.
 */
object BackupRoutePresenter {
    /** Whether the recovery card should replace the probe-failure card for this fault: the
     *  fault's code leaves no backup route and the health snapshot records the spent allowance. */
    fun isSpentFault(
        health: HealthSnapshot,
        kind: TileKind,
    ): Boolean =
        kind is TileKind.Fault &&
            blocked(kind.entry.code) &&
            health.entries.containsKey(ReasonCode.CP_CDN_ALLOWANCE_EXHAUSTED.id)

    /** Asks the registry's backup-route rule whether this fault leaves no route; no answer
     *  counts as not blocked. */
    private fun blocked(code: ReasonCode): Boolean =
        AppRegistry
            .backupRoute(
                BackupRouteFacts(
                    nowS = System.currentTimeMillis() / 1000L,
                    code = code,
                ),
            )?.blocked == true

    /**
     * Swaps the tile for the spent-allowance fault when [isSpentFault] holds; otherwise returns
     * [kind] unchanged.
     */
    fun tile(
        health: HealthSnapshot,
        kind: TileKind,
    ): TileKind =
        if (isSpentFault(health, kind)) {
            // The replacement carries only the spent-allowance code; the original fault's entry is
            // dropped.
            TileKind.Fault(HealthEntry(ReasonCode.CP_CDN_ALLOWANCE_EXHAUSTED))
        } else {
            kind
        }

    /**
     * Assembles the home surface's backup-route state from plain reads.
     *
     * The drain warning comes from [AccountPresenter.backupRoute], so it matches the Account
     * page's row; it is shown only while the row is low and the spent card is not.
     */
    fun present(
        spentCard: Boolean,
        connected: Boolean,
        proofOnBackup: Boolean,
        entitlement: Entitlement,
        offersUpgrade: Boolean,
    ): BackupRouteUi {
        // While trust is UNKNOWN the carrier snapshot is ignored, so upgrade offer and reset time
        // behave as if no report arrived.
        val wire = entitlement.snapshot?.carrier.takeIf { entitlement.trust != TrustState.UNKNOWN }
        val backupUpgrade = AccountPresenter.backupUpgrade(wire)
        val upgradeButton = AccountPresenter.backupUpgradeButton(backupUpgrade, offersUpgrade)
        // Passed the same offersUpgrade as the button, so row and button agree on whether an
        // upgrade is offered.
        val backupRow = AccountPresenter.backupRoute(entitlement, offersUpgrade)
        val warning =
            backupRow
                ?.takeIf { !spentCard && it.isLow }
                ?.let {
                    // Use can pass the allowance; clamped so overuse shows zero, e.g. 1200 used of
                    // 1000 gives 0, not -200.
                    BackupWarning(
                        leftBytes = (it.allowanceBytes - it.usedBytes).coerceAtLeast(0L),
                        resetsAt = it.resetsAt,
                        seePlans = upgradeButton,
                    )
                }
        // isFault simply mirrors spentCard; the caller decides it, typically from [isSpentFault].
        return BackupRouteUi(
            spentCard = spentCard,
            // Absent before any report, or when the carrier gives no reset time.
            resetsAt = wire?.resetsAt?.takeIf { it > 0 },
            upgrade = backupUpgrade,
            upgradeButton = upgradeButton,
            showsDataMeter = AccountPresenter.quotaRows(entitlement).isNotEmpty(),
            warning = warning,
            // True only while connected and the route proof ran over the backup path.
            inUse = connected && proofOnBackup,
        )
    }
}
