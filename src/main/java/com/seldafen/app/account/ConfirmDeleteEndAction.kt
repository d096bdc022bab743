/*
 * Commits deletion of the captured account number through the view model's repository and returns
 * the resulting LeaveReply.
 */
package com.seldafen.app.account

internal class ConfirmDeleteEndAction(
    private val viewModel: AccountViewModel,
    private val accountNumber: String,
) : suspend () -> LeaveReply {
    override suspend fun invoke(): LeaveReply = viewModel.repository.deleteCommit(accountNumber)
}
