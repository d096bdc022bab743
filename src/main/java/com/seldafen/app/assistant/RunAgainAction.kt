/*
 * Zero-argument action that passes the preceding user text to onRunAgain. It does nothing when
 * that text is null.
 */
package com.seldafen.app.assistant

internal class RunAgainAction(
    private val precedingUser: String?,
    private val onRunAgain: (String) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        precedingUser?.let(onRunAgain)
    }
}
