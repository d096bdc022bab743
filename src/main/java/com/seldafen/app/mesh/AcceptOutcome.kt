/*
 * Sealed result type: two cases carry a nullable grant id, Failed carries a code, Invalid carries
 * nothing.
 */
package com.seldafen.app.mesh

sealed interface AcceptOutcome {
    data class Accepted(val grantId: String?) : AcceptOutcome
    data class AwaitingApproval(val grantId: String?) : AcceptOutcome
    data class Failed(val code: String) : AcceptOutcome
    data object Invalid : AcceptOutcome
}
