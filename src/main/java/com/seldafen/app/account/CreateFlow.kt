/*
 * Five states, three of them plain objects; Created holds the account number as a string and
 * Failed holds a ReasonCopy.Entry.
 */
package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy

/**
 * Create-account step flow.
 */
sealed interface CreateFlow {

    data object Idle : CreateFlow

    data object Creating : CreateFlow

    data class Created(val accountNumber: String) : CreateFlow

    data class Failed(val entry: ReasonCopy.Entry) : CreateFlow

    data object Unconfirmed : CreateFlow
}
