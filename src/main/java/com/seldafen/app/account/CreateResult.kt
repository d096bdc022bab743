/*
 * Three outcomes: Created holds the account number, Refused holds a ReasonCopy.Entry, and
 * Unconfirmed carries no data.
 */
package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy

/**
 * Result of attempting account creation.
 */
sealed interface CreateResult {
    data class Created(val accountNumber: String) : CreateResult
    data class Refused(val entry: ReasonCopy.Entry) : CreateResult
    data object Unconfirmed : CreateResult
}
