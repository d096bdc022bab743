/*
 * Takes the pending account destination, if there is one, and asks the account view model to
 * navigate there. It does nothing when take returns null.
 */
package com.seldafen.app.shell

import com.seldafen.app.account.AccountViewModel
import com.seldafen.app.account.PendingAccountDestination

internal suspend fun navigatePendingAccount(
    pendingAccount: PendingAccountDestination,
    viewModel: AccountViewModel,
) {
    pendingAccount.take()?.let { viewModel.navigate(it) }
}
