package com.seldafen.app.connect

import com.seldafen.app.account.BackupUpgrade

/**
 * What the Connect screen draws for the backup-route data plan: the single struct
 * the screen maps onto widgets.
 */
data class BackupRouteUi(
    /** Render the spend card. */
    val spentCard: Boolean = false,
    /** When the backup data allowance resets, if known. */
    val resetsAt: Long? = null,
    /** The data-plan offer, if any. */
    val upgrade: BackupUpgrade? = null,
    /** The upgrade button is present. */
    val upgradeButton: Boolean = false,
    /** Draw the data meter. */
    val showsDataMeter: Boolean = false,
    /** The soft-warn values, non-null iff the soft warning is shown. */
    val warning: BackupWarning? = null,
    /** The live tunnel is the backup route. */
    val inUse: Boolean = false,
) {
    /**
     * NONE is every field at its default: no card, meter, warning or upgrade button is drawn, and
     * the tunnel is not marked as on the backup route.
     */
    companion object {
        val NONE = BackupRouteUi()
    }
}
