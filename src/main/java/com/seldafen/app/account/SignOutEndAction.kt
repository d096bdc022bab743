/*
 * Signs out through the view model's repository and returns its LeaveReply.
 */
package com.seldafen.app.account

internal class SignOutEndAction(
    private val viewModel: AccountViewModel,
) : suspend () -> LeaveReply {
    override suspend fun invoke(): LeaveReply = viewModel.repository.signOut()
}
