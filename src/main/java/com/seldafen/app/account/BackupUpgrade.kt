/*
 * A backup upgrade plan with its byte allowance and whether it is sellable, plus a label for
 * display.
 */
package com.seldafen.app.account

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n

data class BackupUpgrade(
    val plan: String,
    val allowanceBytes: Long,
    val sellable: Boolean,
) {
    /**
     * Known plans map to localized strings; any other plan shows its own name with the first
     * character uppercased, so "max" becomes "Max".
     */
    val label: String
        get() =
            when (plan) {
                "premium" -> L10n.str(R.string.account_tier_premium)
                "pro" -> L10n.str(R.string.plan_name_pro)
                else -> plan.replaceFirstChar { it.uppercase() }
            }
}
