/*
 * Four possible send outcomes; since the interface is sealed, a when over them can be exhaustive
 * without an else branch.
 */
package com.seldafen.app.assistant

sealed interface AskSendResult {
    data class Success(val response: AskTurnResponse) : AskSendResult

    data class Denied(val code: String?, val reasonKey: String?) : AskSendResult

    data class Unreachable(val reason: AskUnreachableReason) : AskSendResult

    data object Blank : AskSendResult
}
