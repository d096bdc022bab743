/*
 * Builds a new restore outcome on each call, pairing the localized account_restore_unreachable
 * message with the TRY_AGAIN action.
 */
package com.seldafen.app.account

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n
import com.seldafen.app.paywall.RestoreAction
import com.seldafen.app.paywall.RestoreUi

internal class RestoreUnreachableOutcome : suspend () -> RestoreUi.Outcome {
    override suspend fun invoke(): RestoreUi.Outcome =
        RestoreUi.Outcome(L10n.str(R.string.account_restore_unreachable), RestoreAction.TRY_AGAIN)
}
